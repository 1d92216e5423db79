/*
 * Builds the shared screen chrome around a ContainerBase: a top navigation bar, an optional bottom
 * tab bar with a pop-up action menu, a scrolling content area and an optional bar of like, comment
 * and share buttons. Setup runs in three passes. loadView creates the bars and the scroll and
 * content views, loadViewCompleted brings the tab bar to the front and may swap the content for a
 * registration start view, and load lays out the title, subscribes to container property changes
 * and positions the social bar. Every created button reports to buttonClicked, which maps the
 * button to a container command. Property changes and command-availability changes re-run
 * updateState to refresh counts, badges and active states, and keyboard events shrink and regrow
 * the scroll view.
 */
package com.alsator.p865.view.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.view.BaseView;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.CustomView.Size;
import com.alsator.p865.view.controls.FrameAnimation;
import com.alsator.p865.view.controls.IObservableScrollView;
import com.alsator.p865.view.controls.IObservableScrollViewListener;
import com.alsator.p865.view.controls.ObservableScrollView;
import com.alsator.p865.view.controls.SimplifiedAnimationListener;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as the listener for its own buttons, text fields, content bounds, container properties and
 * commands. The collection, stack, scroll and text-watcher callbacks are empty here and can be
 * overridden.
 */
public class ContainerBaseTemplate extends BaseView implements PropertyChangeListener, ICommand.ICommandListener, ObservableCollection.IObservableCollectionListener<Object>, IObservableScrollViewListener, ObservableStack.IObservableStackListener<ContainerBase>, View.OnFocusChangeListener, TextWatcher, CustomView.ICustomViewListener {
	//region Variables
	protected ContainerBase _container;

	/**
	 * Top bar, created in loadView unless baseTemplateLoadsBarNavigation returns false; all later
	 * null checks on it cover that case.
	 */
	protected CustomView _barNavigation;
	/**
	 * Exactly one of the title label and the search field is created, depending on
	 * baseTemplateLoadsBarNavigationSearch; the other stays null.
	 */
	protected TextView _barNavigationLabelTitle;
	protected EditText _barNavigationTextFieldSearch;
	/**
	 * Created only when the notifications button is not, and only if the back command can execute
	 * at load time.
	 */
	protected CustomButton _barNavigationButtonBack;
	/**
	 * Placed at the left margin of the navigation bar; when it exists, no back button is created.
	 */
	protected CustomButton _barNavigationButtonNotifications;
	/**
	 * Added to this view rather than to the navigation bar, and placed over the notification
	 * button's top-right corner.
	 */
	protected BadgeView _barNavigationButtonNotificationsBadge;

	/**
	 * Bottom bar, created only when baseTemplateLoadsBarTab is true. Its first five children are
	 * the tab buttons in the order overview, feed, menu, profile, inbox, followed by the inbox
	 * badge.
	 */
	protected CustomView _barTab;
	protected CustomButton _barTabButtonOverview;
	protected CustomButton _barTabButtonFeed;
	protected CustomButton _barTabButtonMenu;
	protected CustomButton _barTabButtonProfile;
	protected CustomButton _barTabButtonInbox;
	/**
	 * Shows the unread message count; updateState sets it from the container on every refresh.
	 */
	protected BadgeView _barTabButtonInboxBadge;

	/**
	 * Full-screen overlay holding the pop-up menu. It is non-null from menuShow until the hide
	 * animation ends, and menuToggle uses that to choose between showing and hiding.
	 */
	protected CustomView _barTabMenu;
	/**
	 * Each menu button field is assigned in menuShow, and only when its command exists and can
	 * execute at that moment.
	 */
	protected CustomButton _barTabMenuButtonPost;
	protected CustomButton _barTabMenuButtonPolling;
	protected CustomButton _barTabMenuButtonQAndA;
	protected CustomButton _barTabMenuButtonMoments;
	protected CustomButton _barTabMenuButtonChat;
	protected CustomButton _barTabMenuButtonScan;
	protected CustomButton _barTabMenuButtonFeedback;
	protected TextView _barTabMenuLabelTitle;

	/**
	 * Sits under both bars, between the bottom of the navigation bar and the top of the tab bar.
	 * Keyboard events change its height.
	 */
	protected ObservableScrollView _viewScroll;
	/**
	 * Single child of the scroll view that subclasses fill. When it is visible, the social bar is
	 * its last visible section.
	 */
	protected CustomView _viewContent;

	/**
	 * Lives inside _viewContent. It is removed and set to null when no social command can execute.
	 */
	protected CustomView _barSocial;
	protected SocialButton _barSocialButtonLike;
	protected SocialButton _barSocialButtonComment;
	protected SocialButton _barSocialButtonReply;
	protected SocialButton _barSocialButtonShare;

	/**
	 * Exists only while the registration start view is shown; clicks on it run the register
	 * command.
	 */
	protected CustomButton _buttonRegister;

	/**
	 * Text field that currently has focus, tracked by onFocusChange. Keyboard hiding needs its
	 * window token and does nothing while it is null.
	 */
	protected CustomTextField _textFieldCurrent;

	/**
	 * Guards the keyboard callbacks so a repeated show or hide event does not apply the height
	 * change to the scroll view twice.
	 */
	private boolean _isKeyboardVisible;

	/**
	 * Integer keys expected as item values in the picker dialog tagged with TagTabMenuDialog;
	 * propertyChange switches on them to pick a command.
	 */
	private final int MenuActionPost = 1;
	private final int MenuActionStartChat = 2;
	private final int MenuActionPolling = 3;
	private final int MenuActionQAndA = 4;
	/**
	 * Compared with a picker list's context to recognise events from the tab-menu dialog.
	 */
	private final String TagTabMenuDialog = "TagTabMenuDialog";
	//endregion

	//region Initialize
	public ContainerBaseTemplate(ContainerBase container, Context ctx) {
		super(ctx, container);
	}

	@Override
	protected void initialize(Object dataContext) {
		// Runs BaseView's setup first, then keeps the data context as the container that every
		// later step reads.
		super.initialize(dataContext);

		_container = (ContainerBase)dataContext;

		// The load command is optional. It runs only when present and executable, and dispose
		// pairs it with the unload command.
		if (_container.getCommandLoad() != null && _container.getCommandLoad().canExecute(null))
			_container.getCommandLoad().execute(null);
	}

	@Override
	public void dispose() {
		// Unloading runs before BaseView's own disposal, while the container is still attached to
		// this view.
		if (_container.getCommandUnload() != null && _container.getCommandUnload().canExecute(null))
			_container.getCommandUnload().execute(null);

		super.dispose();
	}
	//endregion

	//region Properties
	@Override
	protected void updateState() {
		// Refreshes every state-dependent widget that exists; null checks skip bars and buttons
		// that were never created.
		super.updateState();

		if (_barSocialButtonLike != null) {
			String likeTitle;
			// Picks one of three strings by count. For example, 0 gives the zero text, 1 the
			// singular text, and 5 formats the plural pattern with 5.
			if (_container.getLikesCount() == 0) {
				likeTitle = getContext().getString(R.string.SocialLikeZero);
			} else if (_container.getLikesCount() == 1) {
				likeTitle = getContext().getString(R.string.SocialLikeSingular);
			} else {
				likeTitle = String.format(getContext().getString(R.string.SocialLikesPlural), _container.getLikesCount());
			}

			_barSocialButtonLike.setTitle(likeTitle);
			// The like button's active look follows the container's liked flag, while comment and
			// share become active once their count is above zero.
			_barSocialButtonLike.setIsActive(_container.getLikesIsLiked());
		}

		if (_barSocialButtonComment != null) {
			String commentTitle;
			if (_container.getCommentsCount() == 0) {
				commentTitle = getContext().getString(R.string.SocialCommentZero);
			} else if (_container.getCommentsCount() == 1) {
				commentTitle = getContext().getString(R.string.SocialCommentSingular);
			} else {
				commentTitle = String.format(getContext().getString(R.string.SocialCommentPlural), _container.getCommentsCount());
			}

			_barSocialButtonComment.setTitle(commentTitle);
			_barSocialButtonComment.setIsActive(_container.getCommentsCount() > 0);
		}

		if (_barSocialButtonShare != null) {
			String shareTitle;
			if (_container.getSharesCount() == 0) {
				shareTitle = getContext().getString(R.string.SocialShareZero);
			} else if (_container.getSharesCount() == 1) {
				shareTitle = getContext().getString(R.string.SocialShareSingular);
			} else {
				shareTitle = String.format(getContext().getString(R.string.SocialSharePlural), _container.getSharesCount());
			}

			_barSocialButtonShare.setTitle(shareTitle);
			_barSocialButtonShare.setIsActive(_container.getSharesCount() > 0);
		}

		if (_barTab != null) {
			// Lets each tab button recolour its selected bar; non-tab children such as the inbox
			// badge are skipped by the type check.
			for (int i = 0; i < _barTab.getChildCount(); i++) {
				View child = _barTab.getChildAt(i);
				if (child instanceof TabButton) {
					((TabButton) child).updateState();
				}
			}
		}

		if (_barNavigationButtonNotificationsBadge != null) {
			// Badges take unread counts straight from the container on every refresh.
			_barNavigationButtonNotificationsBadge.setCount(_container.getNotificationsUnread());
		}

		if (_barTabButtonInboxBadge != null) {
			_barTabButtonInboxBadge.setCount(_container.getMessagesUnread());
		}
	}
	//endregion

	//region Events
	@Override
	protected void buttonClicked(View sender) {
		// Runs BaseView's click handling first. Every click then also hides the keyboard and,
		// unless it came from the menu button, closes the pop-up menu.
		super.buttonClicked(sender);

		// A tap anywhere while a text field has focus dismisses the keyboard before the click is
		// acted on.
		if (_textFieldCurrent != null)
			baseTemplateKeyboardHide();

		if (sender instanceof TextView) {
			TextView textView = (TextView) sender;

			// HTML labels get a movement method for their links. When such a label is tapped with
			// no text selection, the click is passed on to every clickable ancestor in turn,
			// climbing until a parent is no longer a View.
			if (textView.getMovementMethod() != null && textView.getSelectionStart() == -1 && textView.getSelectionEnd() == -1) {
				View view = textView;
				while (view != null && view.getParent() instanceof View) {
					view = (View) view.getParent();
					if (view.isClickable())
						buttonClicked(view);
				}
			}
		}

		// Buttons are matched by identity. The back, home, feed, social and register commands are
		// executed directly, while the others go through executeCommand, which skips absent or
		// non-executable commands.
		if (sender == _barNavigationButtonBack) {
			_container.getCommandBack().execute(null);
		}
		else if (sender == _barNavigationButtonNotifications) {
			executeCommand(_container.getCommandNotifications(), null);
		} else if (sender == _barTabButtonOverview) {
			_container.getCommandHome().execute(null);
		} else if (sender == _barTabButtonFeed) {
			_container.getCommandFeed().execute(null);
		} else if (sender == _barTabButtonMenu) {
			menuToggle();
		} else if (sender == _barTabButtonProfile) {
			executeCommand(_container.getCommandProfile(), null);
		} else if (sender == _barTabButtonInbox) {
			executeCommand(_container.getCommandInbox(), null);
		} else if (sender == _barTabMenuButtonPost) {
			executeCommand(_container.getCommandPost(), null);
		} else if (sender == _barTabMenuButtonPolling) {
			executeCommand(_container.getCommandPolling(), null);
		} else if (sender == _barTabMenuButtonQAndA) {
			executeCommand(_container.getCommandQAndA(), null);
		}  else if (sender == _barTabMenuButtonMoments) {
			executeCommand(_container.getCommandMoments(), null);
		} else if (sender == _barTabMenuButtonChat) {
			executeCommand(_container.getCommandStartChat(), null);
		} else if (sender == _barTabMenuButtonScan) {
			executeCommand(_container.getCommandScan(), null);
		} else if (sender == _barTabMenuButtonFeedback) {
			executeCommand(_container.getCommandFeedback(), null);
		} else if (sender == _barSocialButtonLike) {
			_container.getCommandLike().execute(null);
		} else if (sender == _barSocialButtonComment) {
			_container.getCommandComment().execute(null);
		} else if (sender == _barSocialButtonReply) {
			_container.getCommandReply().execute(null);
		} else if (sender == _barSocialButtonShare) {
			_container.getCommandShare().execute(null);
		} else if (sender == _buttonRegister) {
			_container.getCommandRegister().execute(null);
		}

		// Closing is harmless when no menu is open, because menuHideAnimated returns at once when
		// _barTabMenu is null.
		if (sender != _barTabButtonMenu) {
			menuHideAnimated(true);
		}
	}

	/**
	 * Shared guard for optional commands: does nothing for a null command or one whose canExecute
	 * returns false for the parameter.
	 */
	protected void executeCommand(ICommand command, Object parameter) {
		if (command == null)
			return;

		if (!command.canExecute(parameter))
			return;

		command.execute(parameter);
	}
	//endregion

	//region Methods
	private void menuToggle() {
		// The overlay's presence, not a flag, decides the direction, so a tap during the hide
		// animation asks to hide again.
		if (_barTabMenu == null) {
			menuShow();
		} else {
			menuHideAnimated(true);
		}
	}

	private void menuShow() {
		// Disables the whole view while the menu is built and animated. It is re-enabled when the
		// label fade in menuShowAnimateStep2 ends, or at once if no button qualifies.
		setEnabled(false);

		_barTabMenu = new CustomView(getContext());
		// Inserting at the tab bar's index puts the overlay just below the tab bar in drawing
		// order, so the tab bar and its rotating menu button stay on top.
		addView(_barTabMenu, indexOfChild(_barTab));
		// Covers the whole view, so the dimmed background also blocks touches to the content
		// behind it.
		_barTabMenu.setFrame(getBounds());

		ArrayList<CustomButton> buttons = new ArrayList<>();

		// Each new menu button is stacked directly above the previous one, so the order of these
		// blocks sets the column from feedback at the bottom to scan at the top. The list's last
		// entry is the topmost button.
		if (_container.getCommandFeedback() != null && _container.getCommandFeedback().canExecute(null)) {
			_barTabMenuButtonFeedback = baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuFeedback, R.drawable.menu_icon_qanda);
			buttons.add(_barTabMenuButtonFeedback);
		}

		if (_container.getCommandPolling() != null && _container.getCommandPolling().canExecute(null)) {
			_barTabMenuButtonPolling = baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuPolling, R.drawable.menu_icon_polling);
			buttons.add(_barTabMenuButtonPolling);
		}

		if (_container.getCommandQAndA() != null && _container.getCommandQAndA().canExecute(null)) {
			_barTabMenuButtonQAndA = baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuQAndA, R.drawable.menu_icon_qanda);
			buttons.add(_barTabMenuButtonQAndA);
		}

		if (_container.getCommandPost() != null && _container.getCommandPost().canExecute(null)) {
			_barTabMenuButtonPost = baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuPost, R.drawable.menu_icon_timeline_post);
			buttons.add(_barTabMenuButtonPost);
		}

		if (_container.getCommandStartChat() != null && _container.getCommandStartChat().canExecute(null)) {
			_barTabMenuButtonChat = baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuChat, R.drawable.menu_icon_message_send);
			buttons.add(_barTabMenuButtonChat);
		}

		if (_container.getCommandMoments() != null && _container.getCommandMoments().canExecute(null)) {
			_barTabMenuButtonMoments = baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuMoments, R.drawable.menu_icon_photobooth);
			buttons.add(_barTabMenuButtonMoments);
		}

		if (_container.getCommandScan() != null && _container.getCommandScan().canExecute(null)) {
			_barTabMenuButtonScan = baseTemplateLoadBarTabMenuButtonWithTitle(R.string.TabBarMenuScan, R.drawable.menu_icon_qrcode);
			buttons.add(_barTabMenuButtonScan);
		}

		// With no executable menu command the menu stays closed.
		if (buttons.isEmpty()) {
			_barTabMenu.removeFromSuperview();
			_barTabMenu = null;
			setEnabled(true);
			return;
		}

		// Title shown above the button column; it fades in only after all buttons have arrived.
		_barTabMenuLabelTitle = new TextView(getContext());
		_barTabMenu.addView(_barTabMenuLabelTitle);
		_barTabMenuLabelTitle.setTypeface(Styles.fontName1());
		_barTabMenuLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize1());
		_barTabMenuLabelTitle.setGravity(Gravity.CENTER);
		_barTabMenuLabelTitle.setTextColor(Styles.colorWhite());
		_barTabMenuLabelTitle.setText(R.string.TabBarMenuWhatToDo);

		int labelWidth = _barTabMenu.getBounds().width();

		// Measured at the full overlay width. For example, with the top button at y 400, a label
		// height of 40 and a margin of 8, the label's top lands at 400 − 40 − 24 = 336.
		Size sizeLabel = customViewMeasureViewWithMaxWidth(_barTabMenuLabelTitle, labelWidth);
		// The title goes three margins above the topmost button.
		_barTabMenuLabelTitle.setLayoutParams(new Rect(0, buttons.get(buttons.size() - 1).getFrame().top() - sizeLabel.height - Styles.marginDefault() * 3, labelWidth, sizeLabel.height).toLayoutParams());

		// Label and buttons start fully transparent; the two animation steps fade them in.
		_barTabMenuLabelTitle.setAlpha(0f);

		for (CustomButton button : buttons) {
			button.setAlpha(0f);
		}

		// Turns the menu button 45 degrees about its centre over 500 ms. fillAfter keeps it turned
		// while the menu is open, and menuHideAnimated turns it back from 45 to 0.
		RotateAnimation rotateAnimation = new RotateAnimation(0f, 45f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(500);
		rotateAnimation.setFillAfter(true);
		_barTabButtonMenu.startAnimation(rotateAnimation);

		// Black backdrop whose drawable alpha is set to 178 on the 0–255 scale, leaving the screen
		// behind partly visible.
		_barTabMenu.setBackgroundColor(Color.BLACK);
		_barTabMenu.getBackground().setAlpha(178);

		menuShowAnimateStep1(buttons);
	}

	/**
	 * Slides each button up from the overlay's bottom edge to its laid-out place. Starts are
	 * staggered 100 ms apart, each move lasts 1000 ms with an overshoot, and each button fades in
	 * over 1000 ms with no delay.
	 */
	private void menuShowAnimateStep1(ArrayList<CustomButton> buttons) {
		for (int i = 0; i < buttons.size(); i++) {
			CustomView button = buttons.get(i);

			Rect frame = button.getFrame();
			// Distance from the laid-out position to the bottom edge. For example, with an overlay
			// height of 800, a button height of 50 and a laid-out y of 600, the offset is 150, the
			// button is moved to y 750, and it animates toward y 600.
			int offset = _barTabMenu.getBounds().size.height - button.getFrame().height() - frame.origin.y;
			frame.origin.y = _barTabMenu.getBounds().size.height - button.getFrame().height();
			button.setFrame(frame);

			AnimationSet animation = new AnimationSet(false);
			// The set is built with shareInterpolator false, so the frame animation keeps its
			// overshoot interpolator while the fade stays linear.
			animation.setFillEnabled(true);

			FrameAnimation frameAnimation = new FrameAnimation(button, frame.offset(0, -offset));
			animation.addAnimation(frameAnimation);
			frameAnimation.setDuration(1000);
			frameAnimation.setStartOffset(i * 100);
			frameAnimation.setInterpolator(new OvershootInterpolator(0.8f));

			// Only the last button gets the end listener. Its start is the latest, so it finishes
			// last; with three buttons that is 200 + 1000 = 1200 ms after the start.
			if (i == buttons.size() - 1) {
				frameAnimation.setAnimationListener(new SimplifiedAnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						menuShowAnimateStep2();
					}
				});
			}

			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
			animation.addAnimation(alphaAnimation);
			alphaAnimation.setDuration(1000);
			alphaAnimation.setStartOffset(0);
			alphaAnimation.setFillAfter(true);

			button.startAnimation(animation);
			// The view's own alpha is raised to 1 so the button stays visible after the fade
			// animation ends.
			button.setAlpha(1f);
		}
	}

	/**
	 * Fades the title in over 200 ms and re-enables the view when the fade ends, which completes
	 * the show sequence.
	 */
	private void menuShowAnimateStep2() {
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		alphaAnimation.setDuration(200);
		alphaAnimation.setFillAfter(true);

		alphaAnimation.setAnimationListener(new SimplifiedAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				ContainerBaseTemplate.this.setEnabled(true);
			}
		});

		_barTabMenuLabelTitle.startAnimation(alphaAnimation);
		_barTabMenuLabelTitle.setAlpha(1f);
	}

	/**
	 * With animated false, both durations become 0, so the rotation resets and the overlay is
	 * removed through the same end listener almost at once.
	 */
	private void menuHideAnimated(boolean animated) {
		if (_barTabMenu == null)
			return;

		// Input stays disabled until the fade's end listener removes the overlay. Until then
		// _barTabMenu is still non-null, so the menu still counts as open.
		setEnabled(false);

		RotateAnimation rotateAnimation = new RotateAnimation(45f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(animated ? 300 : 0);
		rotateAnimation.setFillAfter(true);
		_barTabButtonMenu.startAnimation(rotateAnimation);

		AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setDuration(animated ? 300 : 0);
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setAnimationListener(new SimplifiedAnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				_barTabMenu.removeFromSuperview();
				_barTabMenu = null;
				setEnabled(true);
			}
		});

		_barTabMenu.startAnimation(alphaAnimation);
	}

	/**
	 * Places the social bar just below the content and grows the content view to include it. For
	 * example, with a content height of 1000 and a social bar height of 80, the bar goes to y 1000
	 * and the content grows to 1080.
	 */
	protected void baseTemplateUpdateLayout() {
		// This default bottom is only read when the social bar is visible, in which case the bar's
		// bottom replaces it.
		int y = _viewContent.getFrame().bottom();

		if (_barSocial != null && _barSocial.getVisibility() == View.VISIBLE) {
			Rect socialFrame = _barSocial.getFrame();
			socialFrame.origin.y = _viewContent.getFrame().height();
			_barSocial.setFrame(socialFrame);

			y = socialFrame.bottom();
		}

		if (_barSocial != null && _barSocial.getVisibility() == View.VISIBLE && _viewContent != null && _viewContent.indexOfChild(_barSocial) >= 0) {
			Rect frame = _viewContent.getFrame();
			frame.size.height = y;

			// The listener is detached around setFrame so any bounds notification from this resize
			// does not reach customViewDidUpdateBounds, which would run this layout again.
			_viewContent.setListener(null);
			_viewContent.setFrame(frame);
			_viewContent.setListener(this);
		}
	}
	//endregion

	//region Base Methods
	@Override
	public void load() {
		// Runs after loadView and loadViewCompleted, once the bars have their frames.
		super.load();

		if (_barNavigation != null)
			_barNavigation.setBackgroundColor(Styles.color1());

		if (_barNavigation != null) {
			if (_barNavigationLabelTitle != null) {
				// The title text is set before the label is sized, and property changes set it
				// again later.
				baseTemplateSetNavigationTitle();
			}

			// offset collects the right edge of items in the left half of the bar, and left
			// collects the left edge of items in the right half. The title then takes the wider of
			// the two insets on both sides so it stays centred.
			int offset = 0;
			int left = _barNavigation.getBounds().size.width;
			for (int i = 0; i < _barNavigation.getChildCount(); i++) {
				View view = _barNavigation.getChildAt(i);

				if (view == _barNavigationLabelTitle || view == _barNavigationTextFieldSearch)
					continue;

				if (view instanceof CustomView) {
					// Children exactly one separator thick in either direction count as divider
					// lines and do not narrow the title area.
					if (((CustomView) view).getFrame().width() == Styles.marginSeparator() ||
						((CustomView) view).getFrame().height() == Styles.marginSeparator()) {
						continue;
					}
				}

				CustomView customView = (CustomView) view;

				int x = customView.getFrame().left();
				int xMax = customView.getFrame().right();

				if (xMax < _barNavigation.getBounds().width() / 2) {
					if (xMax > offset)
						offset = xMax;
				} else {
					if (x < left)
						left = x;
				}

				offset += Styles.marginDefault();
				left -= Styles.marginDefault();

				// For example, with a bar width of 360 and only a back button spanning 0 to 44,
				// offset becomes 52 and left becomes 352. titleX is then max(52, 8) = 52, so the
				// title is 256 wide starting at x 52.
				int titleX = Math.max(offset, _barNavigation.getBounds().size.width - left);

				// When the side items overlap the middle, no space is left, so the title or search
				// field is hidden instead of being given a negative width.
				if (offset > left) {
					if (_barNavigationLabelTitle != null) {
						_barNavigationLabelTitle.setVisibility(View.GONE);
					}

					if (_barNavigationTextFieldSearch != null) {
						_barNavigationTextFieldSearch.setVisibility(View.GONE);
					}
				} else {
					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(_barNavigation.getBounds().size.width - titleX * 2, _barNavigation.getBounds().size.height);
					layoutParams.leftMargin = titleX;

					if (_barNavigationLabelTitle != null) {
						_barNavigationLabelTitle.setLayoutParams(layoutParams);
					}

					if (_barNavigationTextFieldSearch != null) {
						// The search field keeps its own height and is centred vertically inside
						// the title area.
						layoutParams.height = _barNavigationTextFieldSearch.getLayoutParams().height;
						layoutParams.topMargin = (_barNavigation.getBounds().size.height - layoutParams.height) / 2;
						_barNavigationTextFieldSearch.setLayoutParams(layoutParams);
					}
				}
			}
		}

		// Subscribes to container changes for the view's loaded lifetime; unload removes the
		// listener.
		_container.addPropertyChangeListener(this);

		baseTemplateUpdateLayout();
	}

	@Override
	public void hide() {
		super.hide();

		// Hiding the view also dismisses the keyboard of any focused text field.
		baseTemplateKeyboardHide();
	}

	@Override
	public void unload() {
		super.unload();

		// Pairs with the subscription made in load, so a view that is not loaded no longer reacts
		// to container changes.
		_container.removePropertyChangeListener(this);
	}

	@Override
	protected void loadView() {
		super.loadView();

		// The bars must exist before the scroll view is sized, because its frame is computed from
		// their edges.
		if (baseTemplateLoadsBarNavigation())
			baseTemplateLoadBarNavigation();

		if (baseTemplateLoadsBarTab())
			baseTemplateLoadBarTab();

		Rect frame = getBounds();

		// The scroll area ends at the tab bar's top and starts below the navigation bar. For
		// example, with a height of 640, a 56-high navigation bar and a tab bar top of 595, the
		// scroll view gets y 56 and height 539.
		if (_barTab != null)
			frame.size.height = _barTab.getFrame().top();

		if (_barNavigation != null)
			frame.origin.y = _barNavigation.getFrame().bottom();
		else if (_barTab != null)
			frame.origin.y = _barTab.getFrame().bottom();

		frame.size.height -= frame.origin.y;

		_viewScroll = new ObservableScrollView(getContext());
		// Index 0 puts the scroll view under both bars, so the bars draw over it.
		addView(_viewScroll, 0);
		_viewScroll.setLayoutParams(frame.toLayoutParams());

		_viewScroll.setScrollbarFadingEnabled(false);
		_viewScroll.setVerticalFadingEdgeEnabled(false);
		_viewScroll.setVerticalScrollBarEnabled(false);
		_viewScroll.setHorizontalFadingEdgeEnabled(false);
		_viewScroll.setHorizontalScrollBarEnabled(false);

		_viewContent = new CustomView(getContext());
		_viewScroll.addView(_viewContent);
		// The content view starts at the scroll view's size; subclasses and
		// baseTemplateUpdateLayout grow it from there.
		_viewContent.setFrame(new Rect(0, 0, _viewScroll.getLayoutParams().width, _viewScroll.getLayoutParams().height));
		_viewContent.setPadding(0, 0, 0, Styles.marginDefault());
		// Content bounds changes come back through customViewDidUpdateBounds, which keeps the
		// social bar at the bottom.
		_viewContent.setListener(this);

		// The social bar is built after the content view because it is added inside it.
		if (baseTemplateLoadsBarSocial())
			baseTemplateLoadBarSocial();
	}

	@Override
	protected void loadViewCompleted() {
		super.loadViewCompleted();

		if (_barTab != null) {
			// Keeps the tab bar and its raised menu button above anything subclasses added during
			// loading.
			bringChildToFront(_barTab);
		}

		// When registration is supported and the register command can execute, everything except
		// the two bars is hidden and replaced by a start view with a header image, HTML text and a
		// register button.
		if (baseTemplateSupportsRegistration()) {
			if (_container.getCommandRegister() != null && _container.getCommandRegister().canExecute(null)) {
				for (int i = 0; i < getChildCount(); i++) {
					View view = getChildAt(i);

					if (view != _barNavigation && view != _barTab)
						view.setVisibility(View.GONE);
				}

				CustomView viewStart = new CustomView(getContext());
				addView(viewStart);
				// Starts with zero height; its final height and position are set once its contents
				// are laid out.
				viewStart.setFrame(new Rect(0, 0, getBounds().width(), 0));

				BitmapDrawable drawable = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.header_wizard);

				ImageView imageView = new ImageView(getContext());
				viewStart.addView(imageView);

				Rect frameImage = new Rect(0, 0, viewStart.getBounds().size.width, 0);
				// Scales the header to the full width while keeping its aspect ratio. For example,
				// a 720 × 300 bitmap shown 360 wide gets a height of 150.
				frameImage.size.height = (int) ((double) frameImage.size.width / (double) drawable.getBitmap().getWidth() * (double) drawable.getBitmap().getHeight());
				imageView.setLayoutParams(frameImage.toLayoutParams());
				imageView.setImageDrawable(drawable);

				TextView labelStartText = baseTemplateCreateLabelHTML(viewStart, getContext().getResources().getString(R.string.RegisterText));

				Rect frameLabelStartText = Rect.fromLayoutParams(labelStartText.getLayoutParams());
				frameLabelStartText.origin.y = frameImage.bottom() + Styles.marginDefault();
				labelStartText.setLayoutParams(frameLabelStartText.toLayoutParams());

				_buttonRegister = baseViewCreateButtonWithText(R.string.RegisterRegister);
				viewStart.addView(_buttonRegister);
				_buttonRegister.setCenter(new Point(viewStart.getBounds().width() / 2, frameLabelStartText.bottom() + Styles.marginDefault() + _buttonRegister.getFrame().height() / 2));

				Rect frameStart = viewStart.getFrame();
				frameStart.size.height = _buttonRegister.getFrame().bottom();
				// Centres the start view vertically between the navigation bar's bottom and the
				// tab bar's top. This step reads both bars' frames, so it expects both to exist.
				frameStart.origin.y = _barNavigation.getFrame().bottom() + (_barTab.getFrame().top() - _barNavigation.getFrame().bottom() - frameStart.height()) / 2;

				viewStart.setFrame(frameStart);
			}
		}
	}

	/**
	 * Creates the full-width top bar at the default height and fills its left side with either the
	 * notifications button or the back button.
	 */
	protected void baseTemplateLoadBarNavigation() {
		_barNavigation = new CustomView(getContext());
		addView(_barNavigation);

		_barNavigation.setFrame(new Rect(0, 0, getBounds().width(), Styles.heightDefault1()));

		if (baseTemplateLoadsBarNavigationSearch()) {
			_barNavigationTextFieldSearch = baseTemplateCreateTextField();
			_barNavigation.addView(_barNavigationTextFieldSearch);

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) _barNavigationTextFieldSearch.getLayoutParams();
			// The search field gets a fixed 30 dp height; load later centres it vertically in the
			// bar.
			layoutParams.height = Styles.ConvertDPToPX(30);
			_barNavigationTextFieldSearch.setLayoutParams(layoutParams);
		} else {
			_barNavigationLabelTitle = new TextView(getContext());
			_barNavigation.addView(_barNavigationLabelTitle);

			_barNavigationLabelTitle.setSingleLine();
			_barNavigationLabelTitle.setTextColor(Styles.colorWhite());
			_barNavigationLabelTitle.setGravity(Gravity.CENTER);
			_barNavigationLabelTitle.setTypeface(Styles.fontName1());
			_barNavigationLabelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize3());
		}

		if (_container.getCommandNotifications() != null && _container.getCommandNotifications().canExecute(null)) {
			_barNavigationButtonNotifications = baseViewCreateButtonWithImage(R.drawable.nav_notification);
			_barNavigation.addView(_barNavigationButtonNotifications);
			// Centred vertically, one default margin in from the left edge.
			_barNavigationButtonNotifications.setCenter(new Point(Styles.marginDefault() + _barNavigationButtonNotifications.getFrame().width() / 2, _barNavigation.getBounds().height() / 2));

			_barNavigationButtonNotificationsBadge = new BadgeView(getContext());
			addView(_barNavigationButtonNotificationsBadge);
			// Badge coordinates are in this view's space; they match the navigation bar's because
			// that bar sits at the origin.
			_barNavigationButtonNotificationsBadge.setCenter(new Point(_barNavigationButtonNotifications.getFrame().right() - _barNavigationButtonNotificationsBadge.getFrame().width() / 2, _barNavigationButtonNotifications.getFrame().top() + _barNavigationButtonNotificationsBadge.getFrame().height() / 2));
		} else if (_container.getCommandBack().canExecute(null)) {
			_barNavigationButtonBack = baseViewCreateButtonWithImage(R.drawable.button_back);
			_barNavigation.addView(_barNavigationButtonBack);
			_barNavigationButtonBack.setCenter(new Point(_barNavigationButtonBack.getFrame().width() / 2, _barNavigation.getBounds().height() / 2));
		}
	}

	/**
	 * Creates a 45 dp bar along the bottom of the view with four tab buttons and a central menu
	 * button.
	 */
	protected void baseTemplateLoadBarTab() {
		_barTab = new CustomView(getContext());
		addView(_barTab);

		_barTab.setFrame(new Rect(0, 0, getBounds().width(), Styles.ConvertDPToPX(45)));
		_barTab.setFrame(_barTab.getFrame().offset(0, getBounds().size.height - _barTab.getBounds().size.height));
		_barTab.setBackgroundColor(Color.rgb(90, 100, 100));
		// Clipping is turned off on the bar and on this view so the menu button, raised 10 dp, can
		// draw above the bar's top edge.
		_barTab.setClipChildren(false);
		setClipChildren(false);

		int x = _barTab.getBounds().size.width / 6;
		int xOffset = 0;

		Rect maxFrame = new Rect(0, 0, x, _barTab.getBounds().size.height);

		// A tab is drawn selected when its command exists but cannot execute. A missing command
		// leaves the tab unselected.
		_barTabButtonOverview = baseTemplateLoadBarTabButtonWithFrame(maxFrame, R.string.TabBarOverview, "nav_bottom_home", _container.getCommandHome() != null && !_container.getCommandHome().canExecute(null));
		_barTabButtonFeed = baseTemplateLoadBarTabButtonWithFrame(maxFrame, R.string.TabBarFeed, "nav_bottom_feed", _container.getCommandFeed() != null && !_container.getCommandFeed().canExecute(null));

		_barTabButtonMenu = baseViewCreateButtonWithImage(R.drawable.nav_bottom_interaction);
		_barTab.addView(_barTabButtonMenu);
		_barTabButtonMenu.setFrame(_barTabButtonMenu.getBounds().offset(0, -Styles.ConvertDPToPX(10)));

		_barTabButtonProfile = baseTemplateLoadBarTabButtonWithFrame(maxFrame, R.string.TabBarProfile, "nav_bottom_profile", _container.getCommandProfile() != null && !_container.getCommandProfile().canExecute(null));
		_barTabButtonInbox = baseTemplateLoadBarTabButtonWithFrame(maxFrame, R.string.TabBarInbox, "nav_bottom_messages", _container.getCommandInbox() != null && !_container.getCommandInbox().canExecute(null));

		// Spacing uses the five buttons present at this point. For example, a 360-wide bar gives
		// 72-pixel slots centred at 36, 108, 180, 252 and 324.
		int width = _barTab.getBounds().width() / _barTab.getChildCount();
		for (int i = 0; i < _barTab.getChildCount(); i++) {
			CustomView button = (CustomView)_barTab.getChildAt(i);
			button.setCenter(new Point(width / 2 + xOffset, button.getCenter().y));
			xOffset += width;
		}

		// The badge is created after the spacing loop, so it is not counted as a slot.
		TabButton tabButtonInbox = (TabButton) _barTabButtonInbox;
		_barTabButtonInboxBadge = new BadgeView(getContext());
		_barTab.addView(_barTabButtonInboxBadge);
		// Centres the badge horizontally on the right edge of the inbox icon, converted to bar
		// coordinates, and 4 dp plus half its height from the bar's top.
		_barTabButtonInboxBadge.setCenter(new Point(_barTabButtonInbox.getFrame().right() - (tabButtonInbox.getBounds().width() - Rect.fromLayoutParams(tabButtonInbox.getImageView().getLayoutParams()).right()), Styles.ConvertDPToPX(4) + _barTabButtonInboxBadge.getFrame().height() / 2));
	}

	/**
	 * Wraps TabButton creation and wires its clicks to buttonClicked; the caller repositions the
	 * button afterwards.
	 */
	private CustomButton baseTemplateLoadBarTabButtonWithFrame(Rect frame, int titleResId, String iconImage, boolean isSelected) {
		CustomButton button = new TabButton(getContext(), frame, titleResId, iconImage, isSelected);
		_barTab.addView(button);
		button.setOnClickListener(this);

		return button;
	}

	@SuppressLint("RtlHardcoded")
	private CustomButton baseTemplateLoadBarTabMenuButtonWithTitle(int stringResId, int iconResId) {
		int y = _barTabMenu.getChildCount() == 0 ? _barTab.getFrame().top() - Styles.marginDefault() : Rect.fromLayoutParams(_barTabMenu.getChildAt(0).getLayoutParams()).top();
		Drawable drawable = getContext().getResources().getDrawable(iconResId);

		CustomButton button = new CustomButton(getContext());
		// Inserted at index 0, so child 0 is always the latest and topmost row that the next call
		// stacks on.
		_barTabMenu.addView(button, 0);

		ImageView imageView = new ImageView(getContext());
		button.addView(imageView);
		imageView.setImageDrawable(drawable);
		imageView.setFocusable(false);

		TextView label = new TextView(getContext());
		button.addView(label);
		label.setTypeface(Styles.fontName1());
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
		label.setGravity(Gravity.LEFT);
		label.setTextColor(Styles.colorWhite());
		label.setText(stringResId);
		label.setFocusable(false);

		button.setOnClickListener(this);
		// Only the button's background is made transparent, leaving the circle, icon and label
		// visible.
		button.getBackground().setAlpha(0);

		// Rows align their icons with the menu button's centre and extend to the right edge of the
		// screen.
		int x = _barTabButtonMenu.getCenter().x - drawable.getIntrinsicWidth() / 2;
		int maxWidth = getBounds().width() - x - drawable.getIntrinsicWidth();
		Size size = customViewMeasureViewWithMaxWidth(label, maxWidth);

		// Row height is the larger of the icon and the label, and the smaller one is centred. For
		// example, a 48-high icon with a 20-high label gives a row height of 48 and a label y of
		// 14.
		int height = (drawable.getIntrinsicHeight() > size.height ? drawable.getIntrinsicHeight() : size.height);

		label.setLayoutParams(new Rect(drawable.getIntrinsicWidth(), (height - size.height) / 2, maxWidth, size.height).toLayoutParams());
		imageView.setLayoutParams(new Rect(0, (height - drawable.getIntrinsicHeight()) / 2, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()).toLayoutParams());
		button.setFrame(new Rect(x, y - height, getBounds().width() - x, height));

		CustomView view = new CustomView(getContext());
		// The circle is inserted at the icon's index so it draws behind the icon.
		button.addView(view, button.indexOfChild(imageView));
		view.setFrame(new Rect(0, 0, Styles.ConvertDPToPX(36), Styles.ConvertDPToPX(36)));

		// A corner radius of half the 36 dp width on all four corners makes the backdrop a circle.
		float radius = view.getBounds().size.width / 2;

		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
		background.getPaint().setColor(Styles.color2());

		view.setBackground(background);
		Rect frameImage = Rect.fromLayoutParams(imageView.getLayoutParams());
		view.setCenter(new Point(frameImage.origin.x + frameImage.size.width / 2, frameImage.origin.y + frameImage.size.height / 2));
		view.setFocusable(false);

		return button;
	}

	/**
	 * Builds the social bar inside the content view, with one button per executable like, comment
	 * or share command.
	 */
	protected void baseTemplateLoadBarSocial() {
		_barSocial = new CustomView(getContext());
		_viewContent.addView(_barSocial);
		_barSocial.setBackgroundColor(Styles.colorWhite());

		if (_container.getCommandLike() != null && _container.getCommandLike().canExecute(null))
			_barSocialButtonLike = baseTemplateLoadBarSocialButton(R.drawable.sharing_bookmark, R.drawable.sharing_bookmark_active);

		if (_container.getCommandComment() != null && _container.getCommandComment().canExecute(null))
			_barSocialButtonComment = baseTemplateLoadBarSocialButton(R.drawable.sharing_comment, R.drawable.sharing_comment_active);

		if (_container.getCommandShare() != null && _container.getCommandShare().canExecute(null))
			_barSocialButtonShare = baseTemplateLoadBarSocialButton(R.drawable.sharing_social, R.drawable.sharing_social);

		// With no executable command, the bar is removed from the content view and set to null, so
		// later layout and state code skips it.
		if (_barSocial.getChildCount() == 0) {
			((ViewGroup) _barSocial.getParent()).removeView(_barSocial);
			_barSocial = null;
			return;
		}

		ArrayList<SocialButton> buttons = new ArrayList<>();

		for (int i = 0; i < _barSocial.getChildCount(); i++) {
			buttons.add((SocialButton) _barSocial.getChildAt(i));
		}

		if (buttons.size() == 0) {
			_barSocial.setVisibility(View.GONE);
			_barSocial.setFrame(new Rect(0, 0, 0, 0));
			return;
		}

		_barSocial.setVisibility(View.VISIBLE);

		Rect frameSocial = new Rect(0, 0, Rect.fromLayoutParams((_viewScroll != null ? _viewScroll : this).getLayoutParams()).width() - Styles.marginDefault(), 0);

		// Spreads n buttons over n + 1 equal gaps. For example, three buttons on a 344-wide bar
		// get a gap of 86, with centres at 86, 172 and 258.
		int width = frameSocial.width() / (buttons.size() + 1);
		for (int i = 0; i < buttons.size(); i++) {
			CustomView button = buttons.get(i);

			button.setFrame(button.getFrame().offset((i + 1) * width - button.getFrame().width() / 2, Styles.marginDefault()));
		}

		Rect frame = buttons.get(buttons.size() - 1).getFrame();
		// Adding the top offset to the bottom gives the same margin below the buttons as above
		// them.
		frameSocial.size.height = frame.bottom() + frame.top();
		_barSocial.setFrame(frameSocial);

		// Separator line along the top edge, added after the buttons were collected so it is not
		// treated as one.
		CustomView view = new CustomView(getContext());
		_barSocial.addView(view);
		view.setFrame(new Rect(Styles.marginDefault(), 0, _barSocial.getFrame().width() - Styles.marginDefault(), Styles.marginSeparator()));
		view.setBackgroundColor(Styles.colorGray());
	}

	/**
	 * Creates one social button inside the bar and wires its clicks to buttonClicked; the caller
	 * places it.
	 */
	protected SocialButton baseTemplateLoadBarSocialButton(int imageDefault, int imageActive) {
		SocialButton button = new SocialButton(getContext(), imageDefault, imageActive);
		_barSocial.addView(button);
		button.setOnClickListener(this);

		return button;
	}

	/**
	 * Does nothing while no text field has focus.
	 */
	protected void baseTemplateKeyboardHide() {
		if (_textFieldCurrent == null)
			return;

		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_textFieldCurrent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Moving focus to this view takes it away from the text field, and onFocusChange then
		// clears _textFieldCurrent.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/**
	 * After a 100 ms delay, feeds a synthetic down and up touch at (0, 0) to the field so it
	 * reacts as if tapped.
	 */
	protected void baseTemplateKeyboardShow(final EditText editText) {
		editText.postDelayed(new Runnable() {
			@SuppressLint("Recycle")
			@Override
			public void run() {
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 100);
	}

	/**
	 * Layout hooks with default answers that subclasses override to choose which bars loadView
	 * builds.
	 */
	protected boolean baseTemplateLoadsBarNavigation() {
		return true;
	}

	protected boolean baseTemplateLoadsBarNavigationSearch() {
		return false;
	}

	protected boolean baseTemplateLoadsBarSocial() {
		return false;
	}

	/**
	 * The tab bar needs a user whose state equals 70.
	 */
	protected boolean baseTemplateLoadsBarTab() {
		return _container.getUser() != null && _container.getUser().getState() == 70;
	}

	/**
	 * When true, loadViewCompleted may show the registration start view.
	 */
	protected boolean baseTemplateSupportsRegistration() {
		return true;
	}

	protected void baseTemplateSetNavigationTitle() {
		if (_barNavigationLabelTitle != null) {
			// A null title is shown as an empty label.
			_barNavigationLabelTitle.setText(_container.getTitle() != null ? _container.getTitle() : "");
		}
	}

	protected CustomTextField baseTemplateCreateTextField() {
		CustomTextField textField = new CustomTextField(getContext());
		// The field is inset by one margin on each side of the content width, or of this view's
		// width before the content view exists.
		textField.setLayoutParams(new Rect(Styles.marginDefault(), 0, (_viewContent != null ? _viewContent : this).getBounds().width() - Styles.marginDefault() * 2, textField.getLayoutParams().height).toLayoutParams());

		// Focus and text events come back here, and focus changes keep _textFieldCurrent up to
		// date.
		textField.setOnFocusChangeListener(this);
		textField.addTextChangedListener(this);

		return textField;
	}

	/**
	 * Uses the default margin as the side inset.
	 */
	protected TextView baseTemplateCreateLabelHTML(ViewGroup parent, String text) { return baseTemplateCreateLabelHTML(parent, text, Styles.marginDefault()); }

	/**
	 * Adds an HTML label to the parent, measured to the parent's width minus both insets. The
	 * parent must already have layout params.
	 */
	protected TextView baseTemplateCreateLabelHTML(ViewGroup parent, String text, int inset) {
		TextView textLabel = new TextView(getContext());
		parent.addView(textLabel);
		textLabel.setTypeface(Styles.fontDefault());
		textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
		textLabel.setTextColor(Styles.colorTextDefault());
		textLabel.setLinkTextColor(Styles.color2());
		textLabel.setMovementMethod(LinkMovementMethod.getInstance());

		// Rewrites plain-text layout into HTML before parsing. For example, "a\n<li>b</li>"
		// becomes "a<br/>• b<br/>".
		text = text.replace("\n", "<br/>");
		text = text.replace("\t", "");
		text = text.replace("<li>", "\u2022 ");
		text = text.replace("</li>", "<br/>");

		textLabel.setText(Html.fromHtml(text + " "));

		// Clicks go to buttonClicked, which passes them to clickable ancestors when the tap is not
		// a text selection.
		textLabel.setOnClickListener(this);

		Size sizeLabel = customViewMeasureViewWithMaxWidth(textLabel, Rect.fromLayoutParams(parent.getLayoutParams()).size.width - inset * 2);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(sizeLabel.width, sizeLabel.height);
		layoutParams.topMargin = 0;
		layoutParams.leftMargin = inset;
		textLabel.setLayoutParams(layoutParams);

		return textLabel;
	}
	//endregion

	//region Keyboard
	@Override
	public void baseViewKeyboardDidShowWithHeight(int height) {
		super.baseViewKeyboardDidShowWithHeight(height);

		// Repeated show events are ignored until a hide event clears the flag.
		if (_isKeyboardVisible)
			return;
		_isKeyboardVisible = true;

		if (baseViewHandlesKeyboard()) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) _viewScroll.getLayoutParams();
			// Shrinks the scroll view by the keyboard height less the tab bar height. For example,
			// a 300-high keyboard with a 45-high tab bar removes 255.
			layoutParams.height += -(height - (_barTab != null ? _barTab.getBounds().height() : 0));

			_viewScroll.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void baseViewKeyboardDidHideWithHeight(int height) {
		super.baseViewKeyboardDidHideWithHeight(height);

		// Hide events are ignored unless a show event was applied, so the height is restored only
		// once.
		if (!_isKeyboardVisible)
			return;
		_isKeyboardVisible = false;

		if (baseViewHandlesKeyboard()) {
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) _viewScroll.getLayoutParams();
			// Adds back the same amount the show handler removed, provided the same height is
			// reported.
			layoutParams.height += (height - (_barTab != null ? _barTab.getBounds().height() : 0));

			_viewScroll.setLayoutParams(layoutParams);
		}
	}
	//endregion

	//region Listener
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Only events from this view's container are handled. A title change refreshes just the
		// title, and like, share and comment changes run the full updateState.
		if (event.getSource() == _container) {
			if (event.getPropertyName().equals("title")) {
				baseTemplateSetNavigationTitle();
			} else if (event.getPropertyName().equals("likesIsLiked")) {
				updateState();
			} else if (event.getPropertyName().equals("sharesCount")) {
				updateState();
			} else if (event.getPropertyName().equals("likesCount")) {
				updateState();
			} else if (event.getPropertyName().equals("commentsCount")) {
				updateState();
			}
		}

		// Also reacts to picker dialogs that this class registered for, recognised by their tag.
		if (event.getSource() instanceof  DialogPickerList) {
			DialogPickerList list = (DialogPickerList)event.getSource();

			if (list.getContext() == TagTabMenuDialog) {
				// In the selected state, the selected item's value is read as an Integer key matching
				// the MenuAction constants.
				if (list.getState() == DialogPickerList.StateSelected) {
					int key = (Integer)list.getSelectedItem().getValue();

					// Keys with no matching case run no command; the dialog is still closed by the
					// step below.
					switch (key) {
						case MenuActionPost:
							executeCommand(_container.getCommandPost(), null);
							break;
						case MenuActionStartChat:
							executeCommand(_container.getCommandStartChat(), null);
							break;
						case MenuActionPolling:
							executeCommand(_container.getCommandPolling(), null);
							break;
						case MenuActionQAndA:
							executeCommand(_container.getCommandQAndA(), null);
							break;
					}
				}

				// In the selected or cancelled state, the dialog is closed through its close command.
				if ((list.getState() == DialogPickerList.StateSelected || list.getState() == DialogPickerList.StateCancelled) && list.getCommandClose().canExecute(null))
					list.getCommandClose().execute(null);
			}
		}
	}

	//region Collection
	@Override
	public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object object) {
	}

	@Override
	public void observableCollectionDidReplaceObjects(ObservableCollection<Object> collection, Collection<?> oldValues, Collection<?> newValues) {
	}

	@Override
	public void observableCollectionDidClear(ObservableCollection<Object> collection) {
	}

	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
	}

	@Override
	public void observableCollectionDidAddObjects(ObservableCollection<Object> collection, Collection<?> values) {
	}
	//endregion

	@Override
	public void commandCanExecuteChanged(ICommand command) {
		// Command availability drives tab selection and badges, so any change triggers a full
		// refresh.
		updateState();
	}

	@Override
	public void scrollChanged(IObservableScrollView scrollView, int x, int y) {
	}

	@Override
	public void scrollEnded(IObservableScrollView scrollView, boolean dragging) {
	}

	//region Stack
	@Override
	public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase currentObject) {
	}

	@Override
	public void stackDidPopObject(ObservableStack<ContainerBase> stack, ContainerBase oldObject) {
	}

	@Override
	public void stackDidPopToObject(ObservableStack<ContainerBase> stack, ContainerBase object, ArrayList<ContainerBase> oldObject) {
	}

	@Override
	public void stackDidClear(ObservableStack<ContainerBase> stack) {
	}
	//endregion

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Any view losing focus clears the current field, and gaining focus records only
		// CustomTextField views. A null view gaining focus sets the field to null.
		if (!hasFocus) {
			_textFieldCurrent = null;
		} else {
			if (v != null && !(v instanceof CustomTextField))
				return;

			_textFieldCurrent = (CustomTextField) v;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void customViewDidUpdateBounds(CustomView customView) {
		// Only the content view's bounds matter here; a change re-runs the layout that keeps the
		// social bar at the content's bottom.
		if (customView == _viewContent) {
			baseTemplateUpdateLayout();
		}
	}
	//endregion

	public ContainerBase getContainer() {
		// Exposes the container received as the data context.
		return _container;
	}

	//region Custom Widgets
	private class SocialButton extends CustomView {
		/**
		 * Each social button is 100 dp wide, with a 20 dp icon centred on top and a one-line label
		 * below it.
		 */
		private ImageView _viewImage;
		private TextView _labelTitle;

		/**
		 * Drawable ids for the inactive and active looks; updateState picks one from _isActive.
		 */
		private int _imageResIdDefault;
		private int _imageResIdActive;

		private boolean _isActive;

		public SocialButton(Context context, int imageDefault, int imageActive) {
			super(context);

			setFrame(new Rect(0, 0, Styles.ConvertDPToPX(100), 0));

			_imageResIdDefault = imageDefault;
			_imageResIdActive = imageActive;

			_viewImage = new ImageView(getContext());
			addView(_viewImage);
			// The icon is centred horizontally in the 100 dp width at the top.
			Rect frameImage = new Rect((getBounds().width() - Styles.ConvertDPToPX(20)) / 2, 0, Styles.ConvertDPToPX(20), Styles.ConvertDPToPX(20));
			_viewImage.setLayoutParams(frameImage.toLayoutParams());

			_labelTitle = new TextView(getContext());
			addView(_labelTitle);
			// A sample text gives the label a measured height before any real title is set;
			// updateState replaces it with the real count text.
			_labelTitle.setText("MEASURE");
			_labelTitle.setTypeface(Styles.fontDefault());
			_labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
			_labelTitle.setTextColor(Styles.colorWhite());
			_labelTitle.setGravity(Gravity.CENTER);

			Rect frameLabel = new Rect(Styles.marginDefault(), frameImage.bottom(), getBounds().size.width - Styles.marginDefault() * 2, 0);
			Size size = customViewMeasureViewWithMaxWidth(_labelTitle, frameLabel.size.width);
			frameLabel.size.height = size.height;
			_labelTitle.setLayoutParams(frameLabel.toLayoutParams());

			Rect frameOld = getFrame();
			// The button's height is set so it ends at the label's bottom.
			frameOld.size.height = frameLabel.bottom();
			setFrame(frameOld);

			updateState();
		}

		/**
		 * Sets the label colour to the accent colour, replacing the white set at construction, and
		 * swaps the icon to match the active state.
		 */
		public void updateState() {
			_labelTitle.setTextColor(Styles.color2());

			Drawable drawable = getContext().getResources().getDrawable(_isActive ? _imageResIdActive : _imageResIdDefault);
			if (drawable != null)
				_viewImage.setImageDrawable(drawable);
		}

		public void setIsActive(boolean isActive) {
			// Setting the same state again skips the redraw.
			if (isActive == _isActive)
				return;

			_isActive = isActive;
			updateState();
		}

		/**
		 * Updates the label and redraws only when the new title differs from the current text.
		 */
		public void setTitle(String title) {
			String oldTitle = _labelTitle.getText().toString();
			if ((title == null && oldTitle != null) || (title != null && oldTitle == null) || !TextUtils.equals(oldTitle, title)) {
				_labelTitle.setText(title);
				updateState();
			}
		}
	}

	/**
	 * Tab bar button with an icon centred above a title. A selected button gets a lighter
	 * background and a 4 dp bar along its bottom edge.
	 */
	private class TabButton extends CustomButton {
		private TextView _lableTitle;
		private ImageView _viewImage;
		private CustomView _viewBar;

		/**
		 * Boxed value, set only by the full constructor; updateState reads it only when the bottom
		 * bar exists.
		 */
		private Boolean _isSelected;

		/**
		 * Leaves the icon, label and bar unset.
		 */
		public TabButton(Context context) {
			super(context);
		}

		public TabButton(Context context, Rect frame, int titleResId, String iconImage, boolean isSelected) {
			super(context);

			_isSelected = isSelected;

			setFrame(frame);
			setBackgroundColor(Color.TRANSPARENT);

			int resId = -1;
			try {
				// Looks up the icon by resource name among this package's drawables.
				resId = getResources().getIdentifier(iconImage, "drawable", getContext().getPackageName());
			} catch (Exception e) {
			}
			BitmapDrawable drawable = (BitmapDrawable) getContext().getResources().getDrawable(resId);

			_viewImage = new ImageView(getContext());
			addView(_viewImage);
			_viewImage.setImageDrawable(drawable);

			Rect frameImage = new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

			_lableTitle = new TextView(getContext());
			addView(_lableTitle);
			_lableTitle.setText(titleResId);
			_lableTitle.setTypeface(Styles.fontName2());
			_lableTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
			_lableTitle.setGravity(Gravity.CENTER);
			_lableTitle.setTextColor(Styles.colorWhite());

			Rect frameLabel = new Rect(0, 0, getBounds().size.width, 0);
			Size sizeLabel = customViewMeasureViewWithMaxWidth(_lableTitle, frameLabel.size.width);
			frameLabel.size.height = sizeLabel.height;

			// Centres the icon and the label as one block. For example, in a 135-high button with
			// a 60-high icon and a 40-high label, the icon starts at y 17.
			int height = frameImage.size.height + frameLabel.size.height;
			int y = (getBounds().size.height - height) / 2;

			frameImage.origin.x = (getBounds().size.width - frameImage.size.width) / 2;
			frameImage.origin.y = y;
			_viewImage.setLayoutParams(frameImage.toLayoutParams());

			frameLabel.origin.x = (getBounds().size.width - frameLabel.size.width) / 2;
			frameLabel.origin.y = frameImage.bottom();
			_lableTitle.setLayoutParams(frameLabel.toLayoutParams());

			if (isSelected) {
				setBackgroundColor(Color.rgb(149, 159, 159));

				_viewBar = new CustomView(context);
				addView(_viewBar);
				// The bottom bar exists only for buttons created selected; it is 4 dp high and
				// sits on the bottom edge.
				_viewBar.setFrame(new Rect(0, 0, getBounds().size.width, Styles.ConvertDPToPX(4)));
				_viewBar.setFrame(_viewBar.getFrame().offset(0, getBounds().size.height - _viewBar.getBounds().size.height));
			}
		}

		/**
		 * Colours the bottom bar with the accent colour when selected. Buttons without a bar are
		 * left unchanged.
		 */
		public void updateState() {
			if (_viewBar != null)
				_viewBar.setBackgroundColor(_isSelected ? Styles.color2() : Color.TRANSPARENT);
		}

		/**
		 * Used by baseTemplateLoadBarTab to place the inbox badge relative to the icon.
		 */
		public ImageView getImageView() {
			return _viewImage;
		}
	}
	//endregion
}

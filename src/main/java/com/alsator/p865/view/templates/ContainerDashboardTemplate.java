/*
 * Builds a dashboard screen on top of the tabbed folder layout with up to three tabs: QR code,
 * likes and sessions. The QR tab is created only when the container's QR command can execute.
 * Selecting a tab runs that tab's load command and then rebuilds the folder layout, and
 * folderTemplateGetSortedChilren picks the list to show from whichever tab is selected. On the
 * sessions tab a SessionsHeader is inserted above the scroll view, which shrinks by the header's
 * height and grows back when the header is removed. The "sessions", "likes" and "qrcode" property
 * changes refresh the screen only while their own tab is selected.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.SessionsHeader;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerDashboardTemplate extends ContainerBaseTabsTemplate implements SessionsHeader.Listener
{
	//Fields ----------------------------------------------------------------------------
	
	private TextView _buttonTabLikes;
	private TextView _buttonTabSessions;
	private TextView _buttonTabQRCode;

	private CustomButton _buttonArchievements;
	private ImageView _viewImageQRCode;
	private ImageView _viewEdit;
	
	private ContainerDashboard _dashboardContainer;

	/**
	 * This is the side length in pixels of the square QR image. loadView sets it to half the view
	 * width, capped at the scroll height minus two margins, and load passes it to the QR command.
	 */
	private int _sizeImage;

	/**
	 * This field is non-null only while the sessions tab is selected and sessions exist. Its tag
	 * holds the sessions list it was built from.
	 */
	private SessionsHeader _viewSessionsHeader;

	//Constructor -----------------------------------------------------------------------
	
	public ContainerDashboardTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	//Operations ------------------------------------------------------------------------

	@Override
	protected void initialize(Object container)
	{
		super.initialize(container);
		
		_dashboardContainer = (ContainerDashboard) container;
	}

	@Override
	protected void buttonClicked(View sender)
	{
		super.buttonClicked(sender);
		
		if (sender == _buttonArchievements)
		{
			// This button exists only when baseTemplateLoadBarNavigation found the command
			// non-null and executable.
			_dashboardContainer.getCommandArchievements().execute(null);
		}
	}
	
	private void showQRCode()
	{
		// Without an image the view is left unchanged. The "qrcode" property change calls this
		// method again once the container provides one.
		if (_dashboardContainer.getImageQRCode() == null) return;
		
		_viewImageQRCode.setVisibility(View.VISIBLE);
		_viewImageQRCode.setImageBitmap(_dashboardContainer.getImageQRCode());
	}

	//Template Overrides ----------------------------------------------------------------

	@Override
	protected void baseTabsTemplateUpdateLayout()
	{
		super.baseTabsTemplateUpdateLayout();
		
		if (_viewEdit != null)
		{
			// The edit icon sits one default margin from the header's right edge and is centered
			// vertically on its intrinsic height.
			BitmapDrawable image = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_edit);
			_viewEdit.setImageDrawable(image);
			_viewEdit.setLayoutParams(new CustomView.Rect(_baseTabsViewUserHeader.getBounds().size.width - image.getIntrinsicWidth() - Styles.marginDefault(),
												(_baseTabsViewUserHeader.getBounds().size.height - image.getIntrinsicHeight()) / 2,
												image.getIntrinsicWidth(),
												image.getIntrinsicWidth()).toLayoutParams());
		}
	}

	@Override
	public void load()
	{
		super.load();
		
		if (_dashboardContainer.getCommandQRCode() != null
				&& _dashboardContainer.getCommandQRCode().canExecute(null))
		{
			// The QR image is requested at the side length computed in loadView. The bitmap comes
			// back through the "qrcode" property change.
			_dashboardContainer.getCommandQRCode().execute(Integer.valueOf(_sizeImage));
		}
	}
	
	@Override
	protected void loadView()
	{
		super.loadView();
		
		_viewEdit = new ImageView(getContext());
		_baseTabsViewUserHeader.addView(_viewEdit);

		BitmapDrawable image = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_edit);
		ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(100, 100);
		// A right inset equal to the edit bitmap width plus one default margin is reserved in the
		// user header, so its content stays clear of the icon.
		layoutParams.setMargins(0, 0, image.getBitmap().getWidth() + Styles.marginDefault(), 0);
		_baseTabsViewUserHeader.setInsets(layoutParams);
		
		// For example, a width of 720 gives 360 here, and the value may be reduced below to fit
		// the scroll area.
		_sizeImage = getBounds().size.width / 2; 

		if (_dashboardContainer.getCommandQRCode() != null
				&& _dashboardContainer.getCommandQRCode().canExecute(null))
		{
			// The QR tab is created before the others, so it comes first when present, and it is
			// absent when the QR command is unavailable.
			_buttonTabQRCode = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.DashboardTabTitleQRCode));
		}
		_buttonTabLikes = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.DashboardTabTitleLikes));
		_buttonTabSessions = baseTabsTemplateAddTabWithTitle(getContext().getResources().getString(R.string.DashboardTabTitleSessions));
		TextView buttonTab = null;
		// Default and QRCode both map to the QR tab, which can be null, and any other value leaves
		// buttonTab null.
		switch (_dashboardContainer.getTabVisibleAtStart())
		{
			case Agenda:
				buttonTab = _buttonTabSessions;
				break;

			case Likes:
				buttonTab = _buttonTabLikes;
				break;
				
			case Default:
			case QRCode:
				buttonTab = _buttonTabQRCode;
				break;

			default:
				break;
		}
		
		// The fallback order is the QR tab, then likes, then sessions, so the first tab that
		// exists gets selected.
		if (buttonTab == null)
		{
			buttonTab = _buttonTabQRCode;
		}

		if (buttonTab == null)
		{
			buttonTab = _buttonTabLikes;
		}
		
		if (buttonTab == null)
		{
			buttonTab = _buttonTabSessions;
		}
		
		if (buttonTab != null)
		{
			buttonTab.setSelected(true);
		}
		
		CustomView.Rect rect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
		// The image must fit inside the scroll area. For example, with a size of 360, a scroll
		// height of 300 and a margin of 10, the size becomes 280.
		if (_sizeImage > rect.size.height)
		{
			_sizeImage = rect.size.height - (Styles.marginDefault() * 2);
		}
		
		_viewImageQRCode = new ImageView(getContext());
		addView(_viewImageQRCode);
		// The image is centered in the scroll rect: x = origin.x + (width − size) / 2, and y is
		// computed the same way.
		_viewImageQRCode.setLayoutParams(new CustomView.Rect(rect.origin.x + ((rect.size.width - _sizeImage) / 2), rect.origin.y + ((rect.size.height - _sizeImage) / 2), _sizeImage, _sizeImage).toLayoutParams());
		_viewImageQRCode.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	private void updateSessionHeaderFrames()
	{
		// The header is placed at the top of the scroll rect, and the scroll view is pushed down
		// and shortened by the header's height. folderTemplateUpdateLayout reverses this when it
		// removes the header.
		if (_viewSessionsHeader == null) return;
		
		CustomView.Rect rect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
		_viewSessionsHeader.setFrame(new CustomView.Rect(0, rect.top(), getBounds().width(), _viewSessionsHeader.getFrame().height()));
		rect.origin.y += _viewSessionsHeader.getFrame().height();
		rect.size.height = rect.size.height - _viewSessionsHeader.getFrame().height();
		_viewScroll.setLayoutParams(rect.toLayoutParams());
	}
	
	@Override
	protected void baseTemplateUpdateLayout()
	{
		super.baseTemplateUpdateLayout();
		
		updateSessionHeaderFrames();
	}

	@Override
	protected void baseTabsTemplateTabSelected(TextView tab)
	{
		super.baseTabsTemplateTabSelected(tab);

		// The QR image is hidden on every tab switch, and showQRCode shows it again only for the
		// QR tab.
		_viewImageQRCode.setVisibility(View.GONE);
		
		_viewScroll.setScrollY(0);
		
		// The call is posted to the view's queue, so the animated state update runs after this
		// method and the scroll reset have finished.
		_viewScroll.post(new Runnable()
		{
			@Override
			public void run()
			{
				updateStateAnimated(true);
			}
		});

		// The listener is detached while a load command runs, so change events fired during
		// execution are not handled here. The layout is rebuilt once below, after the listener is
		// re-added.
		_dashboardContainer.removePropertyChangeListener(this);
		if (tab == _buttonTabLikes)
		{
			if (_dashboardContainer.getCommandLoadLikes() != null
					&& _dashboardContainer.getCommandLoadLikes().canExecute(null))
			{
				_dashboardContainer.getCommandLoadLikes().execute(null);
			}
		}
		else if (tab == _buttonTabSessions)
		{
			if (_dashboardContainer.getCommandLoadSessions() != null
					&& _dashboardContainer.getCommandLoadSessions().canExecute(null))
			{
				_dashboardContainer.getCommandLoadSessions().execute(null);
			}
		}
		else if (tab == _buttonTabQRCode)
		{
			showQRCode();
		}
		_dashboardContainer.addPropertyChangeListener(this);
		
		folderTemplateUpdateLayout();
	}

	@Override
	protected void baseTemplateLoadBarNavigation()
	{
		super.baseTemplateLoadBarNavigation();
		
		if (_dashboardContainer.getCommandArchievements() != null
				&& _dashboardContainer.getCommandArchievements().canExecute(null))
		{
			_buttonArchievements = baseViewCreateButtonWithImage(R.drawable.button_badges);
			_barNavigation.addView(_buttonArchievements);
			// The button's right edge is one default margin from the bar's right edge, and it is
			// centered vertically.
			_buttonArchievements.setCenter(new CustomView.Point(_barNavigation.getBounds().size.width - (_buttonArchievements.getFrame().size.width / 2) - Styles.marginDefault(), _barNavigation.getBounds().size.height / 2));
		}
	}

	@Override
	protected void folderTemplateUpdateLayout()
	{
		// The header is torn down when the sessions tab is no longer selected, or when the
		// sessions list object differs by reference from the one stored in the tag. The scroll
		// rect then regains the header's height.
		if (_viewSessionsHeader != null
				&& (_buttonTabSessions != null)
					&& (!_buttonTabSessions.isSelected() || _viewSessionsHeader.getTag() != _dashboardContainer.getSessions()))
		{
			CustomView.Rect rect = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
			rect.origin.y -= _viewSessionsHeader.getFrame().height();
			rect.size.height += _viewSessionsHeader.getFrame().height();
			_viewScroll.setLayoutParams(rect.toLayoutParams());
			
			_viewSessionsHeader.removeFromSuperview();
			_viewSessionsHeader.setHeaderListener(null);
			_viewSessionsHeader = null;
		}
		
		// A header is built only for a non-empty sessions list. It is inserted at the tab bar's
		// child index, so it comes before the tab bar in drawing order.
		if (_buttonTabSessions != null
				&& _buttonTabSessions.isSelected()
					&& _viewSessionsHeader == null
						&& _dashboardContainer.getSessions() != null
							&& _dashboardContainer.getSessions().size() > 0)
		{
			_viewSessionsHeader = new SessionsHeader(_dashboardContainer.getSessions(), getContext());
			for (int index = 0; index < getChildCount() ; index++)
			{
				if (getChildAt(index) == _baseTabsViewBarTab)
				{
					addView(_viewSessionsHeader, index);
					break;
				}
			}
			_viewSessionsHeader.setHeaderListener(this);
			_viewSessionsHeader.setTag(_dashboardContainer.getSessions());
			
			updateSessionHeaderFrames();
		}
		
		// The superclass then rebuilds the children through folderTemplateGetSortedChilren, which
		// reads the header's currently visible sessions.
		super.folderTemplateUpdateLayout();
	}
	
	@Override
	protected ArrayList<Object> folderTemplateGetSortedChilren()
	{
		// The likes tab uses the container's likes, the sessions tab uses the header's visible
		// sessions, and the QR tab leaves this null. A null result makes the folder collapse its
		// content height to zero.
		ArrayList<?> children = null;
		
		if (_buttonTabLikes != null && _buttonTabLikes.isSelected())
		{
			children = _dashboardContainer.getLikes();
		}
		else if (_buttonTabSessions != null && _buttonTabSessions.isSelected())
		{
			if (_viewSessionsHeader != null)
			{
				children = _viewSessionsHeader.getSessionsVisible();
				if (children != null)
				{
					ArrayList<Object> childrenCast = new ArrayList<Object>();
					for (Object child : children)
					{
						childrenCast.add(child);
					}
					children = childrenCast;
				}
			}
		}
		
		// An empty list returns null, the same as a missing one, so both cases clear the content.
		if (children != null && children.size() > 0)
		{
			ArrayList<Object> childrenCast = new ArrayList<Object>();
			childrenCast.addAll(children);
			
			return childrenCast;
		}
		
		return null;
	}
	
	@Override
	protected int folderTemplateMarginBeforeChild(Object child)
	{
		return 0;
	}

	@Override
	protected int folderTemplateMarginAfterChild(Object child)
	{
		// On the sessions tab rows get no spacing. On the likes tab, images and links get no space
		// after them, and every other child gets the default margin. The before margin is always
		// 0, so this after margin alone sets the gap.
		if (_buttonTabSessions == null || !_buttonTabSessions.isSelected())
		{
			if (_buttonTabLikes != null && _buttonTabLikes.isSelected()
					&& (child instanceof ContainerImage || child instanceof ContainerLink))
			{
				return 0;
			}
			
			return Styles.marginDefault();
		}
		else
		{
			return 0;
		}
	}
	
	@Override
	protected Object folderTemplateViewForChild(Object child)
	{
		// Messages in the likes tab are rendered with timeline templates, and every other child
		// uses the folder's rule.
		if (_buttonTabLikes != null && _buttonTabLikes.isSelected()
				&& child instanceof ContainerMessage)
		{
			return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase) child, getContext());
		}

		return super.folderTemplateViewForChild(child);
	}

	@Override
	protected void baseTabsTemplateUserHeaderSelected()
	{
		// The select command receives the ContainerProfile class as its parameter, to open the
		// profile.
		if (_dashboardContainer.getCommandSelect().canExecute(ContainerProfile.class))
		{
			_dashboardContainer.getCommandSelect().execute(ContainerProfile.class);
		}
	}
	
	@Override
	protected void baseTemplateSetNavigationTitle()
	{
		_barNavigationLabelTitle.setText(R.string.DashboardNavigationTitle);
	}

	//Events ----------------------------------------------------------------------------
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		super.propertyChange(evt);

		// The superclass has already handled its own properties. Only events from the dashboard
		// container are considered here, and each one refreshes only the tab it feeds.
		if (evt.getSource() == _dashboardContainer)
		{
			if (evt.getPropertyName().equals("sessions"))
			{
				if (_buttonTabSessions != null && _buttonTabSessions.isSelected())
				{
					folderTemplateUpdateLayout();
				}
			}
			else if (evt.getPropertyName().equals("likes"))
			{
				if (_buttonTabLikes != null && _buttonTabLikes.isSelected())
				{
					folderTemplateUpdateLayout();
				}
			}
			else if (evt.getPropertyName().equals("qrcode"))
			{
				if (_buttonTabQRCode != null && _buttonTabQRCode.isSelected())
				{
					showQRCode();
				}
			}
		}
	}

	@Override
	public void sessionHeaderVisibleSessionsChanged(SessionsHeader sender)
	{
		// A change in the header's filter changes the list, so the view scrolls back to the top
		// before relayout.
		_viewScroll.setScrollY(0);
		folderTemplateUpdateLayout();
	}
}

/*
 * Shows a container's children one at a time as a paged gallery of videos and images. Below the
 * media sit a title bar, with previous and next buttons around a title label, and a text label.
 * loadView sizes everything once: the media height comes from the first child's resource aspect
 * ratio scaled to the content width, and the text label takes the height of the tallest child
 * text, so the template height stays fixed while paging. show registers for notifications and
 * loads the current item, and button clicks move the index and reload it. hide unregisters and
 * tears down the media view, and app pause and resume notifications pause and restart a playing
 * video.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velsania.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.notificationCenter.NotificationCenter;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerGallery;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerVideo;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.io.File;

public class ContainerPreviewGalleryTemplate extends ContainerPreviewBaseTemplate implements NotificationCenter.INotificationCenterObserver
{
	/**
	 * Height in pixels of the media area, set by calculateFrame from the first child's aspect
	 * ratio; it stays 0 when no resource is found, which also puts the title bar at the top.
	 */
	private int				_mediaHeight;
	/**
	 * Index into the container's children of the item shown; it wraps around at both ends.
	 */
	private int				_currentIndex;
	/**
	 * The video, image or placeholder inside _currentContentView, kept apart from it so that a
	 * VideoView can be stopped before removal.
	 */
	private View			_currentMediaView;
	private CustomView		_currentContentView, _viewTitle;
	private CustomButton	_buttonNext, _buttonPrev;
	private TextView		_labelTitle, _labelText;

	/**
	 * The base container typed as a gallery, set in initialize and used by calculateFrame.
	 */
	private ContainerGallery _galleryContainer;

	// #########################################
	// Constructor
	// #########################################

	public ContainerPreviewGalleryTemplate(ContainerBase container, Context context)
	{
		super(container, context);

		// Starts at the first child; hide does not reset it, so showing again resumes the same
		// item.
		_currentIndex = 0;
	}


	// #########################################
	// Mark: Base Template
	// #########################################

	@Override
	protected void initialize(Object container)
	{
		super.initialize(container);

		_galleryContainer = (ContainerGallery)container;
	}

	@Override
	protected void buttonClicked(View wiget)
	{
		super.buttonClicked(wiget);

		// With 3 children, next from index 2 wraps to 0 and previous from 0 wraps to 2.
		if (wiget == _buttonNext)
		{
			_currentIndex++;

			if (_currentIndex >= _container.getChildren().size())
			{
				_currentIndex = 0;
			}
		}
		else if (wiget == _buttonPrev)
		{
			_currentIndex--;

			if (_currentIndex < 0)
			{
				_currentIndex = _container.getChildren().size() - 1;
			}
		}

		// Runs for every click, including buttons handled only by the base class, which reloads
		// the current item.
		loadCurrentMedia();
	}

	// #########################################
	// Mark: Media
	// #########################################

	private void loadCurrentMedia()
	{
		if (_currentContentView != null)
		{
			// Stops the video before its view is dropped, so playback does not continue off
			// screen.
			if (_currentMediaView instanceof VideoView)
			{
				((VideoView)_currentMediaView).stopPlayback();
			}

			_viewContent.removeView(_currentContentView);
		}

		// With no children nothing is created, leaving the media area empty.
		if (_container.getChildren() != null && _container.getChildren().size() != 0)
		{
			createCurrentMedia((ContainerBase)_container.getChildren().get(_currentIndex));
		}
	}

	private void createCurrentMedia(ContainerBase container)
	{
		_labelTitle.setText(container.getTitle());
		_labelText.setText(getTextForMedia(container));

		if (_currentContentView != null)
		{
			_currentContentView.removeFromSuperview();
		}

		_currentContentView = new CustomView(getContext());
		_viewContent.addView(_currentContentView);
		// The content view spans the full content width and the top _mediaHeight pixels, above the
		// title bar that loadView places at y = _mediaHeight.
		_currentContentView.setFrame(new Rect(0, 0, _viewContent.getBounds().size.width, _mediaHeight));

		if (container instanceof ContainerVideo)
		{
			ContainerVideo videoContainer = (ContainerVideo)container;

			// When the video file is missing, a plain View is used as placeholder and the area is
			// painted black.
			if (new File(videoContainer.getFilePathVideo()).exists())
			{
				VideoView videoView = new VideoView(getContext());
				videoView.setVideoPath(videoContainer.getFilePathVideo());
				videoView.setBackgroundColor(Color.TRANSPARENT);

				videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mediaPlayer)
					{
						// Looping is set once the player is prepared, so the video repeats until
						// paging, hide or a pause notification stops it.
						mediaPlayer.setLooping(true);
					}
				});

				videoView.start();

				_currentMediaView = videoView;
			}
			else
			{
				_currentMediaView = new View(getContext());
				_currentContentView.setBackgroundColor(Color.BLACK);
			}
		}
		else if (container instanceof ContainerImage)
		{
			ContainerImage imageContainer = (ContainerImage)container;
			ImageView imageView = new ImageView(getContext());

			// Uses the full image path, falling back to the preview image when it is null, decoded
			// to the content view's size.
			imageView.setImageBitmap(Styles.getBitmapFromFile(imageContainer.getFilePathImage() != null ? imageContainer.getFilePathImage() : imageContainer.getFilePathPreviewImage(), Rect.fromLayoutParams(_currentContentView.getLayoutParams()).size));
			imageView.setAdjustViewBounds(true);

			_currentMediaView = imageView;
		}

		// The media view is sized to fill the content view's bounds.
		_currentContentView.addView(_currentMediaView, _currentContentView.getBounds().toLayoutParams());
	}

	private String getTextForMedia(ContainerBase container)
	{
		// Any child that is not an image is handled as a video.
		return (container instanceof ContainerImage) ? ((ContainerImage)container).getText() : ((ContainerVideo)container).getText();
	}

	// #########################################
	// Mark: Behaviour
	// #########################################

	@Override
	public void show()
	{
		super.show();

		// The observer is registered only while shown; hide removes it again.
		NotificationCenter.addObserver(this);

		loadCurrentMedia();
	}

	@Override
	public void hide()
	{
		super.hide();

		NotificationCenter.removeObserver(this);

		if (_currentContentView != null)
		{
			if (_currentMediaView instanceof VideoView)
			{
				((VideoView)_currentMediaView).stopPlayback();
			}

			_viewContent.removeView(_currentContentView);
			// Clearing both fields makes the next loadCurrentMedia skip removal and makes
			// notificationReceived ignore the removed video.
			_currentContentView = null;
			_currentMediaView = null;
		}
	}

	// #########################################
	// Mark: View
	// #########################################

	protected void loadView()
	{
		super.loadView();

		// Keeps the media and labels clipped to the template's bounds.
		setClipChildren(true);

		_buttonPrev = baseViewCreateButtonWithImage(R.drawable.button_slider_left);
		_buttonNext = baseViewCreateButtonWithImage(R.drawable.button_slider_right);

		_viewTitle = new CustomView(getContext());
		_viewContent.addView(_viewTitle);
		// The title bar takes the previous button's height; its width stays 0 until the content
		// frame is known below.
		_viewTitle.setFrame(new Rect(0, 0, 0, _buttonPrev.getBounds().height()));

		_viewTitle.addView(_buttonPrev);
		_viewTitle.addView(_buttonNext);

		_labelTitle = new TextView(getContext());
		_viewTitle.addView(_labelTitle);
		_labelTitle.setTextColor(Color.BLACK);
		_labelTitle.setBackgroundColor(Color.TRANSPARENT);
		_labelTitle.setTypeface(Styles.fontDefault());
		_labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
		_labelTitle.setGravity(Gravity.CENTER);

		_labelText = new TextView(getContext());
		_viewContent.addView(_labelText);
		_labelText.setTextColor(Styles.colorTextDefault());
		_labelText.setTypeface(Styles.fontDefault());
		_labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
		_labelText.setGravity(Gravity.TOP);

		// calculateFrame reads the title bar height and measures text in _labelText, so both must
		// exist before this call.
		_viewContent.setFrame(calculateFrame());

		// Calculate

		Rect rectFrame = _viewTitle.getFrame();
		rectFrame.size.width = _viewContent.getBounds().width();
		// Places the title bar directly below the media area.
		rectFrame.origin.y = _mediaHeight;
		_viewTitle.setFrame(rectFrame);

		// The previous button sits flush left and the next button flush right, both centered
		// vertically in the bar.
		_buttonPrev.setCenter(new Point(_buttonPrev.getFrame().width() / 2, _viewTitle.getBounds().height() / 2));
		_buttonNext.setCenter(new Point(_viewTitle.getBounds().width() - _buttonNext.getFrame().width() / 2, _viewTitle.getBounds().height() / 2));

		// The title label fills the space between the two buttons.
		_labelTitle.setLayoutParams(new Rect(_buttonPrev.getFrame().right(), 0, _buttonNext.getFrame().left() - _buttonPrev.getFrame().right(), _viewTitle.getBounds().height()).toLayoutParams());
		// Moves the text label right by one margin and down to the title bar's bottom; its size
		// was already set in calculateFrame.
		_labelText.setLayoutParams(Rect.fromLayoutParams(_labelText.getLayoutParams()).offset(Styles.marginDefault(), _viewTitle.getFrame().bottom()).toLayoutParams());

		Rect rectSelf = getFrame();
		// The template's height matches the content's full height.
		rectSelf.size.height = _viewContent.getBounds().height();

		setFrame(rectSelf);
	}

	private Rect calculateFrame()
	{
		Rect rectFrame = getFrame();

		// Inset by one margin on each side: a frame width of 400 with margin 10 gives x 10 and
		// width 380.
		rectFrame.origin.x = Styles.marginDefault();
		rectFrame.size.width -= rectFrame.origin.x * 2;

		// Height used when there are no children or the first child has no resource.
		rectFrame.size.height = 200;

		if (_galleryContainer.getChildren() != null && _galleryContainer.getChildren().size() != 0)
		{
			ContainerBase containerFirst = (ContainerBase)_galleryContainer.getChildren().get(0);

			// Videos are sized from FileHash, and images from PreviewFileHash with FileHash as
			// fallback.
			ContentResource resource = (ContentResource)containerFirst.getPropertyWithName((containerFirst instanceof ContainerVideo) ? "FileHash" : "PreviewFileHash");

			if (resource == null && containerFirst instanceof ContainerImage)
			{
				resource = (ContentResource)containerFirst.getPropertyWithName("FileHash");
			}

			if (resource == null)
			{
				return rectFrame;
			}

			// A width of 380 and a 1000x500 resource give ratio 0.38 and a media height of 190.
			float ratio = (float)rectFrame.size.width / resource.getPixelWidth();

			rectFrame.size.height = (int)(resource.getPixelHeight() * ratio);

			_mediaHeight = rectFrame.size.height;

			rectFrame.size.height += _viewTitle.getFrame().size.height;

			int maxTextHeight = 0;

			// Sets each child's text in turn and measures it at content width minus two margins,
			// keeping the largest height.
			for (int i = 0; i < getContainer().getChildren().size(); i++)
			{
				_labelText.setText(getTextForMedia((ContainerBase)_galleryContainer.getChildren().get(i)));

				// Measure each text to find the height required by the tallest one

				if (customViewMeasureViewWithMaxWidth(_labelText, _viewContent.getBounds().size.width - Styles.marginDefault() * 2).height > maxTextHeight)
				{
					maxTextHeight = _labelText.getMeasuredHeight();
				}
			}

			_labelText.setLayoutParams(new Rect(0, 0, _viewContent.getBounds().width() - Styles.marginDefault() * 2, maxTextHeight).toLayoutParams());

			rectFrame.size.height += maxTextHeight;

			// One extra density-independent pixel, converted to pixels, is added to the total.
			rectFrame.size.height += Styles.ConvertDPToPX(1.0f);
		}

		return rectFrame;
	}

	@Override
	protected boolean previewBaseTemplateHasColoredBar()
	{
		return false;
	}

	// #########################################
	// Mark: NotificationCenterObserver
	// #########################################

	@Override
	public void notificationReceived(int ident)
	{
		// The app's pause pauses a playing video and its resume starts it again. All other idents
		// and non-video media are ignored.
		if (ident == NotificationCenter.NotificationApplicationDidPause || ident == NotificationCenter.NotificationApplicationDidResume)
		{
			if (_currentMediaView instanceof VideoView)
			{
				VideoView videoView = (VideoView)_currentMediaView;

				if (ident == NotificationCenter.NotificationApplicationDidPause)
				{
					videoView.pause();
				}
				else
				{
					videoView.start();
				}
			}
		}
	}
}

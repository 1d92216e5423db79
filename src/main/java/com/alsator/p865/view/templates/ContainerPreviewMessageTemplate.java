/*
 * Shows one message as a vertical stack: an optional resource image scaled to the full width with
 * a loading spinner over it, optional HTML text and an optional date label. updateState fills the
 * date as a relative age, and showPhoto decodes the image from the files directory by its hash.
 * show loads the image and date, and hide clears the image again. The template is four margins
 * narrower than its initial width and is moved right by that amount when the message belongs to
 * the current user.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import jalredor.valueObjects.FTResponseResource;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ContainerPreviewMessageTemplate extends ContainerPreviewBaseTemplate
{
	private TextView					_labelDate;
	private ImageView					_imageViewResource;
	private ContainerMessage			_messageContainer;
	private CustomActivityIndicatorView	_imageViewResourceLoadingIndicator;

	// #########################################
	// Constructor
	// #########################################

	public ContainerPreviewMessageTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	// #########################################
	// Mark: Base Template
	// #########################################

	@Override
	protected void initialize(Object container)
	{
		super.initialize(container);

		_messageContainer = (ContainerMessage)container;
	}

	@Override
	protected void updateState()
	{
		super.updateState();

		// _labelDate exists only when loadView saw a positive visibleFrom, so the date is skipped
		// otherwise.
		if (_labelDate != null)
		{
			String dateText = null;

			int visibleFrom = _messageContainer.getMessage().getVisibleFrom();
			// visibleFrom is in Unix seconds; a message from 7200 seconds ago gives 7200 here.
			int secondsAgo = (int)((new Date()).getTime() / 1000) - visibleFrom;

			// Under 300 seconds reads as now; 300 to 3599 shows minutes, so 1500 seconds gives 25;
			// 3600 to 86399 shows whole hours, with a singular string for 1; anything older shows
			// an absolute date and time.
			if (secondsAgo < 300) 	// < 5 Min.
			{
				dateText = getContext().getResources().getString(R.string.TimelineDateNow);
			}
			else if (secondsAgo < 3600) 	// < 60 Min
			{
				dateText = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateMinutes), secondsAgo / 60);
			}
			else if (secondsAgo < 86400) 	// < 24 Hours
			{
				int hours = secondsAgo / 3600;

				if (hours == 1)
				{
					dateText = getContext().getResources().getString(R.string.TimelineDateHoursOne);
				}
				else
				{
					dateText = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateHours), hours);
				}
			}
			else
			{
				// The long literal makes the millisecond product be computed as a long, so it does
				// not overflow int.
				dateText = DateUtils.formatDateTime(getContext(), visibleFrom * 1000l, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			}

			_labelDate.setText(dateText);
		}
	}

	protected void showPhoto()
	{
		// The image view exists only when the message resource has a positive pixel height.
		if (_imageViewResource != null)
		{
			Bitmap bitmap = null;
			FTResponseResource resource = _messageContainer.getMessage().getResource();

			if (resource != null && resource.getHash() != null)
			{
				// The resource's file is named by its hash in the files directory.
				File file = new File(Globals.directoryFiles(), resource.getHash());

				if (file.exists())
				{
					// Decodes the bitmap to the size given by the image view's layout.
					bitmap = Styles.getBitmapFromFile(file, Rect.fromLayoutParams(_imageViewResource.getLayoutParams()).size);
				}
			}

			if (bitmap != null)
			{
				_imageViewResource.setImageBitmap(bitmap);
			}
			else
			{
				// Clear image view if we have no bitmap

				_imageViewResource.setImageResource(android.R.color.transparent);
			}

			// The spinner runs only while there is no bitmap and the container reports it is
			// loading.
			_imageViewResourceLoadingIndicator.setIsAnimating(bitmap == null && _messageContainer.getIsLoading());
		}
	}

	// #########################################
	// Mark: Behaviour
	// #########################################

	@Override
	public void load()
	{
		super.load();

		updateState();
	}

	@Override
	public void show()
	{
		super.show();

		// The bitmap is decoded on every show, since hide clears it.
		showPhoto();

		updateState();
	}

	@Override
	public void hide()
	{
		super.hide();

		if (_imageViewResource != null)
		{
			// Replaces the bitmap with a transparent drawable while hidden.
			_imageViewResource.setImageResource(android.R.color.transparent);
		}
	}

	// #########################################
	// Mark: View
	// #########################################

	protected void loadView()
	{
		super.loadView();

		// Narrows the template by four margins; the horizontal offset is chosen at the end of this
		// method.
		setFrame(new Rect(0, 0, getBounds().width() - Styles.marginDefault() * 4, getFrame().height()));

		_viewContent.setFrame(getBounds());

		Rect rectImage = null;

		int y = 0;

		// A content width of 300 and a 600x400 resource give ratio 0.5 and an image height of 200.
		if (_messageContainer.getMessage().getResource() != null && _messageContainer.getMessage().getResource().getPixelHeight() > 0)
		{
			FTResponseResource resource = _messageContainer.getMessage().getResource();

			int rectWidth = _viewContent.getBounds().width();

			float ratio = rectWidth / (float)resource.getPixelWidth();

			int rectHeight = (int)(resource.getPixelHeight() * ratio);

			_imageViewResource = new ImageView(getContext());
			_viewContent.addView(_imageViewResource);

			rectImage = new Rect(0, 0, rectWidth, rectHeight);
			_imageViewResource.setLayoutParams(rectImage.toLayoutParams());

			_imageViewResourceLoadingIndicator = new CustomActivityIndicatorView(getContext());
			_viewContent.addView(_imageViewResourceLoadingIndicator);

			_imageViewResourceLoadingIndicator.setStyle(CustomActivityIndicatorView.StyleSmallDark);
			// Centers the spinner over the image area.
			_imageViewResourceLoadingIndicator.setCenter(new Point(rectImage.origin.x + rectImage.size.width / 2, rectImage.origin.y + rectImage.size.height / 2));

			y = rectImage.bottom();
		}

		String text = _messageContainer.getMessage().getText();

		if (text != null && text.length() > 0)
		{
			TextView view = baseTemplateCreateLabelHTML(_viewContent, _messageContainer.getMessage().getText());

			CustomView.Rect viewFrame = CustomView.Rect.fromLayoutParams(view.getLayoutParams());
			// The text starts one margin below the image, or below the top when there is no image.
			viewFrame.origin.y = y + Styles.marginDefault();
			view.setLayoutParams(viewFrame.toLayoutParams());

			y = viewFrame.bottom();
		}

		if (_messageContainer.getMessage().getVisibleFrom() > 0)
		{
			_labelDate = new TextView(getContext());
			_viewContent.addView(_labelDate);
			_labelDate.setSingleLine();
			_labelDate.setTextColor(Styles.colorTextAlternative1());
			_labelDate.setTypeface(Styles.fontDefault());
			_labelDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
			_labelDate.setGravity(Gravity.RIGHT);
			// Placeholder text used only to measure the height of one line; updateState replaces
			// it.
			_labelDate.setText("MEASURE");

			Rect rect = new Rect(Styles.marginDefault(), y, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
			rect.size.height = customViewMeasureViewWithMaxWidth(_labelDate, rect.width()).height;
			_labelDate.setLayoutParams(rect.toLayoutParams());

			y = rect.bottom();
		}

		y += Styles.marginDefault();

		Rect rectContent = _viewContent.getFrame();
		rectContent.size.height = y;
		_viewContent.setFrame(rectContent);

		// The social bar's height adds to the template's height but not to the content's.
		if (_barSocial != null && _barSocial.getVisibility() == View.VISIBLE)
		{
			y += _barSocial.getFrame().size.height;
		}

		Rect rectSelf = getFrame();
		// A message from the current user is moved right by four margins, the same amount the
		// width was reduced; other messages stay at the left.
		rectSelf.origin.x = _messageContainer.getMessage().getUserId() == Model.getInstance().getUser().getUserId() ? Styles.marginDefault() * 4 : 0;
		rectSelf.size.height = y;

		setFrame(rectSelf);
	}
}

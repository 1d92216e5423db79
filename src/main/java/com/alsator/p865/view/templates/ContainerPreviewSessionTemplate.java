package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.CustomView.Size;
import com.alsator.p865.view.styles.Styles;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ContainerPreviewSessionTemplate extends ContainerPreviewBaseTemplate
{
  private ContainerSession _sessionContainer;
  private TextView _labelStartsOn;
  private TextView _labelDuration;
  private TextView _labelTitle;
  private TextView _labelSubtitle;
  private CustomView _viewSeparator;
  private CustomView _viewCircle;
  private ImageView _viewImage;
  private static Date _dateStartsOnLayout = null;

  /**
   * Initialize the instance.
   *
   * @param container the value object for the container to use.
   * @param context the context to create the view in.
   */
  public ContainerPreviewSessionTemplate(ContainerBase container, Context context)
  {
    super(container, context);
  }

  /*
   *
   * OVERRIDDEN: ContainerPreviewBaseTemplate (Public)
   *
   */

  /**
   * Initialize the instance.
   *
   * @param container the value object for the container to use.
   */
  protected void initialize(Object container)
  {
    super.initialize(container);
    _sessionContainer = (ContainerSession)container;
  }

  /*
   *
   * Date utilities.
   *
   */

  /**
   * Return the text to show the time the session starts. Pass true to return the text of the widest time for layout calculations, or false for the session's own time.
   *
   * @param forLayout true for layout sizing.
   * @return the text to show to say the session starts, or null if there is no start date.
   */
  private String getTextStartsOn(boolean forLayout)
  {
    TextView labelForSize;
    Calendar calendar;
    int maximumWidth;
    int measuredWidth;
    Date date;

    // Do we have a starts-on date?
    if (_sessionContainer.getStartsOn() == null)
    {
      return null;
    }

    // The date to use is the widest time if for layout or the session's date if not for layout.
    date = _sessionContainer.getStartsOn();
    if (forLayout == true)
    {
      // The widest time is worked out once and kept in a static field shared by every session
      // preview. It is measured with the default font and size and the context of the first
      // preview that gets here.
      if (_dateStartsOnLayout == null)
      {
        // Measure every hour and minute of a day and keep the time with the widest text; it is cached for all later calls.
        labelForSize = createLabelWithText("", Styles.fontDefault(), Color.WHITE);
        maximumWidth = 0;
        calendar = Calendar.getInstance();
        // All 1440 times of a day are formatted, because which one is widest depends on the 12 or
        // 24 hour format and on the font's digit widths.
        for (int hour = 0; hour <= 23; hour++)
        {
          for (int minute = 0; minute <= 59; minute++)
          {
            calendar.set(2017, 12, 31, hour, minute);

            // Keep the time if its text is wider than the widest so far.
            labelForSize.setText(DateUtils.formatDateTime(getContext(), calendar.getTime().getTime(), DateUtils.FORMAT_SHOW_TIME));
            measuredWidth = customViewMeasureViewWithMaxWidth(labelForSize, 9999999).width;
            // Strictly greater keeps the earliest of equally wide times.
            if (measuredWidth > maximumWidth)
            {
              _dateStartsOnLayout = calendar.getTime();
              maximumWidth = measuredWidth;
            }
          }
        }
        // The measuring label was added to _viewContent by createLabelWithText, so it is taken out
        // again here.
        _viewContent.removeView(labelForSize);
      }
      date = _dateStartsOnLayout;
    }

    // Return the time text.
    return DateUtils.formatDateTime(getContext(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
  }

  /**
   * Return the text to show the session duration. Pass true to return a wide sample text for layout calculations, or false for the session's own duration.
   *
   * @param forLayout true for layout sizing.
   * @return the text to show the duration, or null if there is none.
   */
  private String getTextDuration(boolean forLayout)
  {
    Calendar calendar;
    String text;

    // For layout, we simply return a wide sample duration.
    if (forLayout == true)
    {
      // A fixed sample sizes the label whatever the session's own duration is.
      return String.format("8 %s 55 %s", getContext().getString(R.string.DateDurationShortHour), getContext().getString(R.string.DateDurationShortMinute));
    }

    // Do we have both start and end times?
    if ((_sessionContainer.getStartsOn() == null) || (_sessionContainer.getEndsOn() == null))
    {
      return null;
    }

    // Build up the text to show.
    text = "";
    // Text stays empty, so the result is null, when the duration is under one minute.
    calendar =  Calendar.getInstance();
    // The difference is read as a UTC time of day so no zone offset is added. Only the hour and
    // minute fields are used: seconds are dropped and whole days fall away, so 1 h 30 min shows
    // hours and minutes, while 25 h 5 min shows as 1 hour and 5 minutes.
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(_sessionContainer.getEndsOn().getTime() - _sessionContainer.getStartsOn().getTime());
    if ((calendar.get(Calendar.HOUR_OF_DAY)) > 0)
    {
      text += String.format("%d %s", (calendar.get(Calendar.HOUR_OF_DAY)), getContext().getString(R.string.DateDurationShortHour));
    }
    if ((calendar.get(Calendar.MINUTE)) > 0)
    {
      // The space only separates hours from minutes; a whole number of hours gives just the hour
      // part.
      if ((calendar.get(Calendar.HOUR_OF_DAY)) > 0)
      {
        text += " ";
      }
      text += String.format("%d %s", (calendar.get(Calendar.MINUTE)), getContext().getString(R.string.DateDurationShortMinute));
    }

    // Return the text if we have some.
    return (text.length() > 0) ? text : null;
  }

  /*
   *
   * OVERRIDDEN: ContainerPreviewBaseTemplate (Protected)
   *
   */

  /**
   * Initialize the views for the template.
   */
  protected void loadView()
  {
    super.loadView();

    // Load up all the sub-views.
    _labelStartsOn = createLabelWithText(getTextStartsOn(true), Styles.fontDefault(), Styles.color2());
    // Each label is sized from the layout sample and then given its real text. The time column
    // then has the same width in every session preview, and the circles line up.
    _labelStartsOn.setText(getTextStartsOn(false));
    _labelDuration = createLabelWithText(getTextDuration(true), Styles.fontDefault(), Styles.colorTextAlternative1());
    _labelDuration.setText(getTextDuration(false));
    _labelTitle = createLabelWithText(_sessionContainer.getTitle(), Styles.fontDefault(), Styles.colorTextDefault());
    _labelSubtitle = createLabelWithText(_sessionContainer.getPreviewSubtitle(), Styles.fontDefault(), Styles.colorTextAlternative1());
    _viewSeparator = new CustomView(getContext());
    _viewContent.addView(_viewSeparator);
    _viewSeparator.setFrame(new Rect(0, 0, Styles.marginSeparator(), 0));
    _viewSeparator.setBackgroundColor(Styles.colorGray());
    _viewCircle = new CustomView(getContext());
    _viewContent.addView(_viewCircle);
    _viewCircle.setFrame(new Rect(0, 0, Styles.ConvertDPToPX(40.0F), Styles.ConvertDPToPX(40.0F)));
    {
      GradientDrawable drawable;

      drawable = new GradientDrawable();
      // Half the width as corner radius turns the square background into a circle. The frame must
      // be set first because its bounds are read here.
      drawable.setCornerRadius(_viewCircle.getBounds().width() / 2);
      drawable.setColor(Color.WHITE);
      drawable.setStroke(0, 0);
      _viewCircle.setBackgroundDrawable(drawable);
    }
    _viewImage = new ImageView(getContext());
    _viewCircle.addView(_viewImage);
    // The image fills the circle inset by 5 dp; load() decodes the icon at this size.
    _viewImage.setLayoutParams(_viewCircle.getBounds().inset(new Size(Styles.ConvertDPToPX(5.0F), Styles.ConvertDPToPX(5.0F))).toLayoutParams());
    _viewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    // Update the layout.
    updateLayout();
  }

  /**
   * Update the template layout.
   */
  private void updateLayout()
  {
    Rect frameStartsOn;
    Rect frameDuration;
    Rect frameTitle;
    Rect frameSubtitle;
    Rect frameContent;
    Rect frame;
    int left;

    // Set the displays.
    frameStartsOn = Rect.fromLayoutParams(_labelStartsOn.getLayoutParams());
    frameStartsOn.origin = new Point(Styles.marginDefault(), Styles.marginDefault());
    _labelStartsOn.setLayoutParams(frameStartsOn.toLayoutParams());
    frameDuration = Rect.fromLayoutParams(_labelDuration.getLayoutParams());
    frameDuration.origin = new Point(Styles.marginDefault(), frameStartsOn.bottom());
    _labelDuration.setLayoutParams(frameDuration.toLayoutParams());
    // The circle starts one margin right of the wider of the time and duration labels.
    left = Math.max(frameStartsOn.right(), frameDuration.right()) + Styles.marginDefault();
    _viewCircle.setFrame(_viewCircle.getBounds().offset(left, Styles.marginDefault()));
    left = _viewCircle.getFrame().right() + Styles.marginDefault();
    // Title and subtitle take the remaining width up to one margin from the right edge. Their
    // heights come from measuring at that width.
    frameTitle = new Rect(left, Styles.marginDefault(), _viewContent.getBounds().width() - left - Styles.marginDefault(), 0);
    frameTitle.size.height = customViewMeasureViewWithMaxWidth(_labelTitle, frameTitle.width()).height;
    _labelTitle.setLayoutParams(frameTitle.toLayoutParams());
    frameSubtitle = new Rect(left, frameTitle.bottom(), _viewContent.getBounds().width() - left - Styles.marginDefault(), 0);
    frameSubtitle.size.height = customViewMeasureViewWithMaxWidth(_labelSubtitle, frameSubtitle.width()).height;
    _labelSubtitle.setLayoutParams(frameSubtitle.toLayoutParams());

    // Set content.
    frameContent = _viewContent.getFrame();
    // Content height is the lowest bottom of the duration label, the circle and the subtitle, plus
    // one margin.
    frameContent.size.height = Math.max(frameDuration.bottom(), _viewCircle.getFrame().bottom());
    frameContent.size.height = Math.max(frameContent.height(), frameSubtitle.bottom());
    frameContent.size.height += Styles.marginDefault();
    _viewContent.setFrame(frameContent);
    // The separator is centred on the circle and spans the full content height, so it must be
    // placed after the content frame is set.
    _viewSeparator.setFrame(new Rect((_viewCircle.getFrame().left() + (_viewCircle.getFrame().width() / 2)), 0, _viewSeparator.getFrame().width(), _viewContent.getBounds().height()));

    // Lastly, set the overall frame.
    frame = getFrame();
    frame.size.height = _viewContent.getFrame().bottom();
    setFrame(frame);
  }

  /**
   * Load the view state.
   */
  public void load()
  {
    super.load();

    // Set the image.
    if (_sessionContainer.getFilePathIcon() != null)
    {
      // The icon is decoded at the image view's size.
      _viewImage.setImageBitmap(Styles.getBitmapFromFile(_sessionContainer.getFilePathIcon(), Rect.fromLayoutParams(_viewImage.getLayoutParams()).size));
    }
  }

  /**
   * Unload the view state.
   */
  public void unload()
  {
    super.unload();

    // Reset the image.
    _viewImage.setImageResource(android.R.color.transparent);
  }

  /**
   * Create a label with the given text.
   *
   * @param text the text to show.
   * @param font the font.
   * @param color the color of the text.
   * @return the new label.
   */
  private TextView createLabelWithText(String text, Typeface font, int color)
  {
    TextView label;
    Rect frame;

    label = new TextView(getContext());
    _viewContent.addView(label);
    label.setTextColor(color);
    label.setTypeface(font);
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
    label.setText(text);
    frame = new Rect();
    // A very large width limit leaves the label sized to its unwrapped text.
    frame.size = customViewMeasureViewWithMaxWidth(label, 9999999);
    label.setLayoutParams(frame.toLayoutParams());

    // Return the label.
    return label;
  }

  /*
   *
   * OVERRIDDEN: ContainerPreviewBaseTemplate (Protected) (Template)
   *
   */

  /**
   * Return the colored bar property for the type of template.
   *
   * @return true if the type of template has a colored bar.
   */
  protected boolean previewBaseTemplateHasColoredBar()
  {
    return false;
  }
}

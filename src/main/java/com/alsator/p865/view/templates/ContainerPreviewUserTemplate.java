package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.BadgeView;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.CustomView.Size;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class ContainerPreviewUserTemplate extends ContainerPreviewBaseTemplate
{
  private ContainerUser _userContainer;
  private BadgeView _viewBadge;
  private ImageView _imageViewPhoto;
  private ImageView _imageViewPhotoOverlay;
  private static BitmapDrawable _imageOverlay = null;

  /**
   * Initialize the instance.
   *
   * @param container the value object for the container to use.
   * @param context the context to create the view in.
   */
  public ContainerPreviewUserTemplate(ContainerBase container, Context context)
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
    _userContainer = (ContainerUser)container;
    // The overlay drawable is loaded once and shared by all user previews through a static field.
    if (_imageOverlay == null)
    {
      //noinspection deprecation
      _imageOverlay = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_layer);
    }
  }

  /**
   * Update the container state.
   */
  protected void updateState()
  {
    super.updateState();
    // Needs _viewBadge, so this must not run before loadView().
    _viewBadge.setCount(_userContainer.getBadgeCount());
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
    {
      TextView titleLabel;
      TextView firstMetadataLabel;
      TextView secondMetadataLabel;
      Rect contentFrame;
      Rect frame;
      Rect photoFrame;
      int margin;
      String metadata;

      // Add the items, so the content is at the correct size.
      contentFrame = _viewContent.getFrame();
      margin = Styles.marginDefault();
      // The overlay bitmap's pixel size sets the photo frame. The photo is inset by one margin
      // inside it, while the overlay covers the whole frame.
      photoFrame = new Rect(0, 0, _imageOverlay.getBitmap().getWidth(), _imageOverlay.getBitmap().getHeight());
      _imageViewPhoto = new ImageView(getContext());
      _viewContent.addView(_imageViewPhoto);
      _imageViewPhoto.setLayoutParams(photoFrame.inset(new Size(margin, margin)).toLayoutParams());
      _imageViewPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
      _imageViewPhotoOverlay = new ImageView(getContext());
      _viewContent.addView(_imageViewPhotoOverlay);
      _imageViewPhotoOverlay.setLayoutParams(photoFrame.toLayoutParams());
      // Labels start at the photo frame's right edge and stretch to one margin from the content's
      // right edge.
      frame = new Rect(photoFrame.right(), margin, 0, 0);
      frame.size.width = contentFrame.width() - frame.left() - margin;
      titleLabel = createLabelWithFont(Styles.fontMedium(), frame, _userContainer.getTitle());
      titleLabel.setTextColor(Styles.colorTextDefault());
      // The title's frame now holds its measured size, so it is read back to place the next label
      // under it.
      frame = Rect.fromLayoutParams(titleLabel.getLayoutParams());
      frame.origin.y = frame.bottom();
      frame.size.width = contentFrame.width() - frame.left() - margin;
      metadata = _userContainer.getValueForMetadata(8);
      firstMetadataLabel = null;
      if ((metadata != null) && (metadata.length() > 0))
      {
        // A copy is passed because createLabelWithFont overwrites the frame's size with the
        // measured one. frame keeps the full width for the next label.
        firstMetadataLabel = createLabelWithFont(Styles.fontDefault(), new Rect(frame), metadata);
        firstMetadataLabel.setTextColor(Styles.color2());
        // The next label moves down only when this one exists; otherwise it sits right under the
        // title.
        frame.origin.y = Rect.fromLayoutParams(firstMetadataLabel.getLayoutParams()).bottom();
      }
      secondMetadataLabel = null;
      metadata = _userContainer.getValueForMetadata(6);
      if ((metadata != null) && (metadata.length() > 0))
      {
        // Keeps the default alternative text colour from createLabelWithFont.
        secondMetadataLabel = createLabelWithFont(Styles.fontDefault(), new Rect(frame), metadata);
      }

      // Set the size to the largest bottom edge.
      contentFrame.size.height = Math.max(photoFrame.bottom(), Rect.fromLayoutParams(titleLabel.getLayoutParams()).bottom());
      if (firstMetadataLabel != null)
      {
        contentFrame.size.height = Math.max(contentFrame.height(), Rect.fromLayoutParams(firstMetadataLabel.getLayoutParams()).bottom());
      }
      if (secondMetadataLabel != null)
      {
        contentFrame.size.height = Math.max(contentFrame.height(), Rect.fromLayoutParams(secondMetadataLabel.getLayoutParams()).bottom());
      }
      contentFrame.size.height += Styles.marginDefault();
      _viewContent.setFrame(contentFrame);
    }

    // Add the subviews.
    _viewBadge = new BadgeView(getContext());
    _viewContent.addView(_viewBadge);
    // The badge is centred so its top-right corner meets the photo's top-right corner.
    _viewBadge.setCenter(new Point((Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).right() - (_viewBadge.getFrame().width() / 2)), (Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).top() + (_viewBadge.getFrame().height() / 2))));

    // Lastly, set the overall frame.
    {
      Rect frame;

      frame = getFrame();
      frame.size.height = _viewContent.getFrame().bottom();
      setFrame(frame);
    }
  }

  /**
   * Create a label with the given font.
   *
   * @param font the font to use.
   * @param frame the frame to use.
   * @param text the text to show.
   * @return the new label.
   */
  private TextView createLabelWithFont(Typeface font, Rect frame, String text)
  {
    TextView label;

    label = new TextView(getContext());
    _viewContent.addView(label);
    label.setTextColor(Styles.colorTextAlternative1());
    label.setTypeface(font);
    label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
    label.setText(text);
    frame.size = customViewMeasureViewWithMaxWidth(label, frame.width());
    label.setLayoutParams(frame.toLayoutParams());

    // Return the label.
    return label;
  }

  /*
   *
   * Load and display photo.
   *
   */

  /**
   * Show the photo.
   */
  protected void showPhoto()
  {
    Bitmap bitmapPhoto;

    // Get the photo.
    bitmapPhoto = null;
    // The default icon is used when there is no photo path, the file does not exist, or decoding
    // gives null.
    if ((_userContainer.getPhoto() != null) && (_userContainer.getPhoto().getValue() != null))
    {
      File file;

      // Load the photo from its file.
      file = new File(_userContainer.getPhoto().getValue());
      if (file.exists() == true)
      {
        bitmapPhoto = Styles.getBitmapFromFile(file, Rect.fromLayoutParams(_imageViewPhoto.getLayoutParams()).size);
      }
    }

    // Use the default photo if not set.
    if (bitmapPhoto == null)
    {
      //noinspection deprecation
      bitmapPhoto = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.icon_user_default)).getBitmap();
    }

    // Set the photo.
    _imageViewPhoto.setImageBitmap(bitmapPhoto);
    _imageViewPhotoOverlay.setImageDrawable(_imageOverlay);
  }

  /**
   * Load the view state.
   */
  public void load()
  {
    super.load();

    // Update the state.
    updateState();
  }

  /**
   * Show the view.
   */
  public void show()
  {
    super.show();

    // Show the avatar image.
    showPhoto();
  }

  /**
   * Hide the view.
   */
  public void hide()
  {
    // Both images are cleared while hidden; show() restores them through showPhoto().
    super.hide();

    // Remove the avatar image.
    _imageViewPhoto.setImageResource(android.R.color.transparent);
    _imageViewPhotoOverlay.setImageResource(android.R.color.transparent);
  }

  /*
   *
   * OVERRIDDEN: PropertyChangeListener
   *
   */

  /**
   * Notification of a property change.
   *
   * @param propertyChangeEvent the property change event.
   */
  public void propertyChange(PropertyChangeEvent propertyChangeEvent)
  {
    super.propertyChange(propertyChangeEvent);
    if (propertyChangeEvent.getSource() == _userContainer)
    {
      // Names are matched exactly; other properties and other sources are left to the superclass.
      if (propertyChangeEvent.getPropertyName().equals("Photo"))
      {
        showPhoto();
      }
      else if (propertyChangeEvent.getPropertyName().equals("badgeCount"))
      {
        updateState();
      }
    }
  }
}

/*
 * Lays out a preview card in one of three modes, chosen in loadView. A preview image fills the
 * content width when the container has one. A stack of notes, subtitle and title is used when
 * notes exist or a subtitle exists without an icon path. Otherwise an optional 32dp icon sits
 * beside a vertically centered subtitle and title. Each mode sizes _viewContent and then sets this
 * template's height to the content's bottom. The two ContentResource fields from initialize select
 * the mode and the image source, and updateImage loads the bitmap on show, hide and icon or
 * preview hash changes.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

public class ContainerPreviewDefaultTemplate extends ContainerPreviewBaseTemplate
{
    /**
     * Created only in the preview-image mode or when an icon is drawn; updateImage checks it for
     * null.
     */
    private ImageView _imageView;
    protected TextView _labelNotes;
    private TextView _labelSubtitle;
    private TextView _labelTitle;

    /**
     * Non-null when the container holds a resource for its icon path; it decides whether the icon
     * branch draws an image and whether updateImage falls back to the icon.
     */
    private ContentResource _resourceIcon;
    private ContentResource _resourcePreviewImage;

    public ContainerPreviewDefaultTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object parameter)
    {
        super.initialize(parameter);

        // Both resources are resolved only here; propertyChange reloads the bitmap from the
        // current paths but does not re-resolve these fields.
        _resourceIcon = (ContentResource) _container.getPropertyWithValue(_container.getFilePathIcon());
        _resourcePreviewImage = (ContentResource) _container.getPropertyWithValue(_container.getFilePathPreviewImage());
    }

    private void updateLayoutToHeight(int height)
    {

    }

    private void updateLayoutToWidth(int width)
    {
        // Trace with margin 16 and notes measuring 100: notes sit at x 16, right edge 116, so dx
        // becomes 16 + 116 = 132 for the subtitle and title.
        int dx = Styles.marginDefault();

        if (_labelNotes != null)
        {
            // lock to max width and fill up

            CustomView.Rect frame = new CustomView.Rect(dx, Styles.marginDefault() / 2,
                    customViewMeasureViewWithMaxWidth(_labelNotes, width).width, 0);

            // Measures again at the clamped width so wrapped lines count toward the height.
            frame.size.height = customViewMeasureViewWithMaxWidth(_labelNotes, frame.width()).height;

            _labelNotes.setLayoutParams(frame.toLayoutParams());

            dx += frame.right();
        }

        if (_labelSubtitle != null)
        {
            // The subtitle takes the width right of dx, minus one trailing margin.
            CustomView.Rect frame = new CustomView.Rect(dx, Styles.marginDefault() / 2, width - dx - Styles.marginDefault(), 0);
            frame.size.height = customViewMeasureViewWithMaxWidth(_labelSubtitle, frame.width()).height;

            _labelSubtitle.setLayoutParams(frame.toLayoutParams());
        }

        // lock to max width and fill up

        CustomView.Rect frame = new CustomView.Rect(dx, _labelSubtitle != null ?
                CustomView.Rect.fromLayoutParams(_labelSubtitle.getLayoutParams()).bottom() :
                Styles.marginDefault() / 2, width - dx - Styles.marginDefault(), 0);

        // The title frame above starts at the subtitle's bottom, or half a margin down without a
        // subtitle; _labelTitle must already exist, as it does in the text-stack branch.
        frame.size.height = customViewMeasureViewWithMaxWidth(_labelTitle, frame.width()).height;

        _labelTitle.setLayoutParams(frame.toLayoutParams());
    }

    private void updateImage()
    {
        Bitmap bitmap = null;

        // When hidden or without an image view, bitmap stays null and the current image is left as
        // it is, so hide does not clear it.
        if (getIsVisible() && _imageView != null)
        {
            String path = null;

            // The preview image takes precedence over the icon; path stays null when neither
            // resource exists.
            if (_resourcePreviewImage != null)
                path = _container.getFilePathPreviewImage();
            else if (_resourceIcon != null)
                path = _container.getFilePathIcon();

            // The bitmap is requested at the image view's current layout size.
            CustomView.Size size = CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams()).size;

            bitmap = Styles.getBitmapFromFile(path, size);
        }

        // A skipped or failed load leaves the previous bitmap in place.
        if (bitmap != null)
            _imageView.setImageBitmap(bitmap);
    }

    @Override
    public void show()
    {
        super.show();

        updateImage();
    }

    @Override
    public void hide()
    {
        super.hide();

        updateImage();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        if (_resourcePreviewImage != null)
        {
            setBackgroundColor(Color.TRANSPARENT);
            _viewContent.setBackgroundColor(Color.TRANSPARENT);

            CustomView.Rect contentFrame = _viewContent.getFrame();

            // Scales height to the content width at the image's aspect ratio, e.g. a 1200x600
            // image at width 720 gives 600*(720/1200) = 360; a zero pixel width gives height 0
            // instead of dividing by it.
            contentFrame.size.height =
                    (int) (((_resourcePreviewImage.getPixelWidth() == 0) ? 0 :
                            (float) _resourcePreviewImage.getPixelHeight() *
                                    ((float) contentFrame.size.width / (float) _resourcePreviewImage.getPixelWidth())));

            _viewContent.setFrame(contentFrame);

            _imageView = new ImageView(getContext());
             _viewContent.addView(_imageView);

            // The image view fills the content bounds that were just sized.
            _imageView.setLayoutParams(_viewContent.getBounds().toLayoutParams());

            CustomView.Rect frame = getFrame();
            // The template's height is the content's top plus its height, so the card wraps the
            // content.
            frame.size.height = _viewContent.getFrame().origin.y + _viewContent.getFrame().size.height;

            setFrame(frame);
        }
        else if ((_container.getFilePathIcon() == null && previewDefaultTemplateGetSubtitle() != null) || previewDefaultTemplateGetNotes() != null)
        {
            // Text-stack branch: an empty notes string also enters here but adds no notes label.
            String subtitle = previewDefaultTemplateGetSubtitle();
            String notes = previewDefaultTemplateGetNotes();

            if (notes != null && notes.length() > 0)
            {
                _labelNotes = new TextView(getContext());
                _viewContent.addView(_labelNotes);

                _labelNotes.setTextColor(Styles.colorTextAlternative1());
                _labelNotes.setTypeface(Styles.fontDefault());
                _labelNotes.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());

                _labelNotes.setText(Html.fromHtml(notes));
            }

            // The title is always created in this branch, which updateLayoutToWidth relies on.
            _labelTitle = new TextView(getContext());
            _viewContent.addView(_labelTitle);

            _labelTitle.setTextColor(Styles.colorTextDefault());
            _labelTitle.setTypeface(Styles.fontDefault());
            _labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());

            _labelTitle.setText(previewDefaultTemplateGetTitle());

            if (subtitle != null)
            {
                _labelSubtitle = new TextView(getContext());
                _viewContent.addView(_labelSubtitle);

                _labelSubtitle.setTextColor(Styles.colorTextAlternative1());
                _labelSubtitle.setTypeface(Styles.fontDefault());
                _labelSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());

                _labelSubtitle.setText(subtitle);
            }

            // The available width leaves out one default margin on each side.
            updateLayoutToWidth(_viewContent.getBounds().width() - 2 * Styles.marginDefault());

            // get total frame and resize content frame respectively

            CustomView.Rect totalFrame = new CustomView.Rect();

            // Unions every child's layout rect; the bottom of that union sets the content height.
            for (int indexChild = 0; indexChild < _viewContent.getChildCount(); indexChild++)
                totalFrame = totalFrame.union(CustomView.Rect.fromLayoutParams(_viewContent.getChildAt(indexChild).getLayoutParams()));

            int resultHeight = totalFrame.bottom();

            updateLayoutToHeight(resultHeight);

            // Adds half a margin under the lowest label, matching the half-margin top used in
            // updateLayoutToWidth.
            resultHeight += Styles.marginDefault() / 2;

            CustomView.Rect contentFrame = _viewContent.getFrame();
            contentFrame.size.height = resultHeight;

            _viewContent.setFrame(contentFrame);

            CustomView.Rect frame = getFrame();
            frame.size.height = _viewContent.getFrame().bottom();

            setFrame(frame);
        }
        else
        {
            // Text starts two margins in; with an icon, e.g. margin 16 and 32dp = 64px, the icon
            // spans 32..96 and the text starts at 128.
            int dx = Styles.marginDefault() * 2;

            // The icon is drawn only when its resource reports a positive pixel height.
            if (_resourceIcon != null && _resourceIcon.getPixelHeight() > 0)
            {
                _imageView = new ImageView(getContext());
                _viewContent.addView(_imageView);

                _imageView.setLayoutParams(new CustomView.Rect(
                        dx, 0,
                        Styles.ConvertDPToPX(32), Styles.ConvertDPToPX(32)).toLayoutParams());

                _imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                dx = CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams()).right() + Styles.marginDefault() * 2;
            }

            TextView labelSubtitle = null;

            // A null or empty subtitle gets no label.
            if (_container.getPreviewSubtitle() != null && _container.getPreviewSubtitle().length() > 0)
            {
                labelSubtitle = new TextView(getContext());
                _viewContent.addView(labelSubtitle);

                labelSubtitle.setTextColor(Styles.color2());
                labelSubtitle.setText(_container.getPreviewSubtitle());
                labelSubtitle.setTypeface(Styles.fontDefault());
                labelSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());

                CustomView.Rect frame = new CustomView.Rect(dx, 0, _viewContent.getBounds().width() - dx - 2 * Styles.marginDefault(), 0);

                frame.size.height = customViewMeasureViewWithMaxWidth(labelSubtitle, _viewContent.getBounds().width() - dx - 2 * Styles.marginDefault()).height;

                labelSubtitle.setLayoutParams(frame.toLayoutParams());
            }

            TextView titleLabel = new TextView(getContext());
            _viewContent.addView(titleLabel);

            titleLabel.setTextColor(Styles.colorTextDefault());
            titleLabel.setText(_container.getTitle());
            titleLabel.setTypeface(Styles.fontMedium());
            titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());

            CustomView.Rect titleFrame = new CustomView.Rect(dx, 0, _viewContent.getBounds().width() - dx - 2 * Styles.marginDefault(), 0);
            titleFrame.size.height = customViewMeasureViewWithMaxWidth(titleLabel, titleFrame.width()).height;

            // The title starts under the subtitle so titleFrame.bottom() measures both before the
            // content height is set.
            if (labelSubtitle != null)
                titleFrame.origin.y = CustomView.Rect.fromLayoutParams(labelSubtitle.getLayoutParams()).bottom();

            titleLabel.setLayoutParams(titleFrame.toLayoutParams());

            CustomView.Rect contentFrame = _viewContent.getFrame();
            // Content height is the lower of the text bottom and the icon bottom, plus two
            // margins.
            contentFrame.size.height = titleFrame.bottom();

            if (_imageView != null)
                contentFrame.size.height = Math.max(contentFrame.size.height, CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams()).bottom());

            contentFrame.size.height += 2 * Styles.marginDefault();

            _viewContent.setFrame(contentFrame);

            // align image vertically

            if (_imageView != null)
            {
                CustomView.Rect imageFrame = CustomView.Rect.fromLayoutParams(_imageView.getLayoutParams());
                // Centers the icon within the final content height.
                imageFrame.origin.y = (_viewContent.getBounds().height() - imageFrame.height()) / 2;

                _imageView.setLayoutParams(imageFrame.toLayoutParams());
            }

            // align text vertically

            int heightTotal = titleFrame.bottom();

            // heightTotal equals subtitle plus title height, since both began at y 0; e.g. content
            // 100 and text 60 shift the text down by 20.
            if (labelSubtitle != null)
            {
                CustomView.Rect subtitleFrame = CustomView.Rect.fromLayoutParams(labelSubtitle.getLayoutParams());
                subtitleFrame.origin.y = (_viewContent.getBounds().height() - heightTotal) / 2;

                labelSubtitle.setLayoutParams(subtitleFrame.toLayoutParams());

                titleFrame.origin.y = subtitleFrame.bottom();
                titleLabel.setLayoutParams(titleFrame.toLayoutParams());
            }
            else
            {
                // Without a subtitle the title's y is still 0, so adding the offset gives the same
                // centering.
                titleFrame.origin.y += (_viewContent.getBounds().height() - heightTotal) / 2;
                titleLabel.setLayoutParams(titleFrame.toLayoutParams());
            }

            CustomView.Rect frame = getFrame();
            frame.size.height = _viewContent.getFrame().bottom();

            setFrame(frame);
        }
    }

    /**
     * Hook that subclasses override to change the title text; the text-stack branch uses it.
     */
    protected String previewDefaultTemplateGetTitle()
    {
        return _container.getTitle();
    }

    /**
     * Hook for the subtitle; it also takes part in choosing the text-stack mode.
     */
    protected String previewDefaultTemplateGetSubtitle()
    {
        return _container.getPreviewSubtitle();
    }

    /**
     * Hook for the notes; a non-null value alone selects the text-stack mode.
     */
    protected String previewDefaultTemplateGetNotes()
    {
        return _container.getPreviewNotes();
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        // The bar appears only when the container sets a non-transparent preview color.
        return _container.getColorPreview() != Color.TRANSPARENT;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // Either hash change from this container reloads the bitmap, still subject to visibility
        // and an existing image view.
        if (event.getSource() == _container)
        {
            if (event.getPropertyName().equals("IconFileHash"))
                updateImage();
            else if (event.getPropertyName().equals("PreviewFileHash"))
                updateImage();
        }
    }
}

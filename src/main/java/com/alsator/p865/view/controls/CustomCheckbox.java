/*
 * Checkbox control made of an image and a text label side by side; the image swaps between two
 * bitmaps with the selected state, and the whole view dims when disabled. The first instance's
 * initialize loads both bitmaps into static fields that every instance then shares. loadView
 * builds the children and sizes the image from the default bitmap, so initialize must have run
 * first. setEnabled and setSelected both refresh the look through updateState, and sizeToFit lays
 * the label after the image and sets the view's height.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.view.styles.Styles;

public class CustomCheckbox extends CustomView
{
    private static Bitmap _bitmapDefault;
    private static Bitmap _bitmapSelected;
    private ImageView _viewImage;
    private TextView _labelText;

    //region Initialization
    public CustomCheckbox(Context context)
    {
        super(context);
    }

    protected void initialize(Object data)
    {
        super.initialize(data);

        // Only the default bitmap is checked. Both bitmaps are loaded together, so a non-null
        // default means the selected one is loaded too.
        if (_bitmapDefault == null)
        {
            _bitmapDefault = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_checkbox)).getBitmap();
            _bitmapSelected = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_checkbox_selected)).getBitmap();
        }
    }
    //endregion

    //region View lifecycle
    private void updateState()
    {
        // A disabled checkbox stays visible but is drawn at the style's disabled alpha.
        setAlpha(isEnabled() == true ? 1.0f : Styles.disabledButtonAlpha());
        _viewImage.setImageBitmap(isSelected() == true ? _bitmapSelected : _bitmapDefault);
    }

    public void sizeToFit()
    {
        Rect imageViewFrame = Rect.fromLayoutParams(_viewImage.getLayoutParams());

        // The label may use only the width to the right of the image. For example, a 300 px wide
        // view with an image ending at 40 px measures the label against 260 px.
        Size labelSize = customViewMeasureViewWithMaxWidth(_labelText, getBounds().width() - imageViewFrame.right());
        Rect labelFrame = new Rect(new Point(0, 0), labelSize);
        labelFrame.origin.x = imageViewFrame.right();
        _labelText.setLayoutParams(labelFrame.toLayoutParams());

        // Centres the image vertically against the label: a 50 px label and a 30 px image give the
        // image a top of (50 - 30) / 2 = 10.
        imageViewFrame.origin.y = (labelFrame.height() - imageViewFrame.height()) / 2;
        _viewImage.setLayoutParams(imageViewFrame.toLayoutParams());

        Rect frame = getFrame();
        // Only the height changes, taken from the label's bottom; the view's current origin and
        // width are kept.
        frame.size.height = labelFrame.bottom();
        setFrame(frame);
    }
//endregion

//region Lifecycle
    protected void loadView()
    {
        super.loadView();

        _viewImage = new ImageView(getContext());
        addView(_viewImage);
        _viewImage.setLayoutParams(new Rect(0, 0, _bitmapDefault.getWidth(), _bitmapDefault.getHeight()).toLayoutParams());

        _labelText = new TextView(getContext());
        addView(_labelText);
        _labelText.setTypeface(Styles.fontMedium());
        _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        _labelText.setTextColor(Styles.colorTextDefault());

        // updateState uses _viewImage, so it runs only after the image view has been created
        // above.
        updateState();
    }
//endregion

//region Properties
    @Override
    public void setEnabled(boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        updateState();
    }

    public String getText()
    {
        return _labelText.getText().toString();
    }

    public void setText(String text)
    {
        _labelText.setText(text);
    }

    @Override
    public void setSelected(boolean isSelected)
    {
        super.setSelected(isSelected);
        updateState();
    }
//endregion
}

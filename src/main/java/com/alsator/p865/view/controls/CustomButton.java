package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.view.styles.Styles;

/**
 * Clickable view on the button colour. The text label and the busy indicator are made on first
 * use, so image and custom buttons carry neither.
 */
public class CustomButton extends CustomView
{
    private TextView _labelText;
    private CustomActivityIndicatorView _busyIndicator;

    public CustomButton(Context context)
    {
        super(context);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        setClickable(true);
        setBackgroundColor(Styles.colorButtons());
    }

    /**
     * The label fills the button.
     */
    public TextView getTextLabel()
    {
        if (_labelText == null)
        {
            _labelText = new TextView(getContext());
            addView(_labelText, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            _labelText.setGravity(Gravity.CENTER);
            _labelText.setSingleLine();
            _labelText.setTextColor(Color.WHITE);
            _labelText.setTypeface(Styles.fontName1());
            _labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
            _labelText.setPadding(Styles.marginDefault(), 0, Styles.marginDefault(), 0);
        }
        return _labelText;
    }

    /**
     * Kept in the button's centre, see setFrame.
     */
    public CustomActivityIndicatorView getBusyIndicator()
    {
        if (_busyIndicator == null)
        {
            _busyIndicator = new CustomActivityIndicatorView(getContext());
            addView(_busyIndicator);
            _busyIndicator.setStyle(CustomActivityIndicatorView.StyleSmallLight);
            _busyIndicator.setCenter(new Point(getBounds().width() / 2, getBounds().height() / 2));
        }
        return _busyIndicator;
    }

    /**
     * While busy the spinner turns in place of the text.
     */
    public void setIsBusy(boolean isBusy)
    {
        getBusyIndicator().setIsAnimating(isBusy);

        if (_labelText != null)
            _labelText.setVisibility(isBusy ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The width fits the text plus its padding; the height stays.
     */
    public void sizeToFit()
    {
        Rect frame = getFrame();
        frame.size.width = customViewMeasureViewWithMaxWidth(getTextLabel(), 999999).width;
        setFrame(frame);
    }

    @Override
    public void setFrame(Rect frame)
    {
        super.setFrame(frame);

        if (_busyIndicator != null)
            _busyIndicator.setCenter(new Point(frame.width() / 2, frame.height() / 2));
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        setAlpha(enabled ? 1.0f : Styles.disabledButtonAlpha());
    }
}

/*
 * Builds a fixed-size circle in loadView, with one centred single-line label. After that, setCount
 * is the only way to change it: it writes the number and decides whether the badge is shown.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsator.p865.view.styles.Styles;

/**
 * Round counter badge, 20 dp, with the count in white on color2. A count of 0 hides it.
 */
public class BadgeView extends CustomView
{
    /**
     * Assigned in loadView, which runs inside the superclass constructor; a field initializer here
     * would run after that and reset the label to null.
     */
    private TextView _labelCount;

    public BadgeView(Context context)
    {
        super(context);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // The frame must come before the background, because getBounds reads the size back from
        // the layout params. Without them the size is empty and the corner radius would be 0.
        setFrame(new Rect(0, 0, Styles.ConvertDPToPX(20), Styles.ConvertDPToPX(20)));

        GradientDrawable background = new GradientDrawable();
        // A radius of half the width on this square frame makes a full circle.
        background.setCornerRadius(getBounds().width() / 2);
        background.setColor(Styles.color2());
        setBackground(background);

        _labelCount = new TextView(getContext());
        addView(_labelCount, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _labelCount.setGravity(Gravity.CENTER);
        _labelCount.setTextColor(Color.WHITE);
        _labelCount.setTypeface(Styles.fontName1());
        _labelCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSize4());
        _labelCount.setSingleLine();

        // The badge starts hidden, with the text 0.
        setCount(0);
    }

    public void setCount(int count)
    {
        _labelCount.setText(String.valueOf(count));
        // Negative counts hide the badge too; GONE also takes it out of layout.
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}

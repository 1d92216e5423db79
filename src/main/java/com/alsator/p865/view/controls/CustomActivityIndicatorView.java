/*
 * Shows a spinning loading indicator: a bitmap chosen by style becomes the view's background, and
 * the whole view rotates about its centre while animating. setIsAnimating and setIsAlwaysVisible
 * each store a flag and then call updateState, which sets visibility from both flags and starts or
 * clears the rotation. loadView applies the dark style and runs updateState once, so with both
 * flags still false the indicator starts out GONE.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.alsator.p865.R;

public class CustomActivityIndicatorView extends CustomView
{
    private boolean _isAlwaysVisible;
    private boolean _isAnimating;
    private int _style;

    public static final int StyleSmallDark = 2;
    public static final int StyleSmallLight = 3;

    //region Initialization
    public CustomActivityIndicatorView(Context context)
    {
        super(context);
    }

    @Override
    protected void initialize(Object data)
    {
        super.initialize(data);
    }
    //endregion

    //region View lifecycle
    private void updateState()
    {
        // The view stays visible if either flag is set; otherwise it is GONE, so a stopped
        // indicator that is not pinned visible takes no space in layout.
        setVisibility(_isAlwaysVisible == true || _isAnimating == true ? View.VISIBLE : View.GONE);

        if (_isAnimating == true)
            startAnimating();
        else
            stopAnimating();
    }

    //endregion

    //region Animation
    private void startAnimating()
    {
        // Rotates about the view's own centre (0.5, 0.5 relative to self) at a constant linear
        // speed, one turn every 3000 ms. It repeats without end until stopAnimating clears it.
        RotateAnimation rotation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setStartOffset(0);
        rotation.setDuration(3000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);

        startAnimation(rotation);
    }

    private void stopAnimating()
    {
        clearAnimation();
    }
    //endregion

    //region Lifecycle
    @Override
    protected void loadView()
    {
        super.loadView();

        setClipChildren(true);
        setStyle(StyleSmallDark);

        updateState();
    }
    //endregion

    //region Properties
    public void setStyle(int style)
    {
        // Repeated values are ignored. Because _style starts at 0, the first call from loadView
        // with StyleSmallDark always gets past this check.
        if (style == _style)
            return;
        _style = style;

        int resource = 0;

        switch (style)
        {
            case StyleSmallLight:
                resource = R.drawable.animation_loading_small_white;
                break;

            case StyleSmallDark:
                resource = R.drawable.animation_loading_small_blue;
                break;
        }

        // Any other style value leaves resource at 0. The number is still stored, but the image
        // and frame stay as they were.
        if (resource > 0)
        {
            // The centre is captured before the frame is resized to the bitmap's pixel size and
            // restored afterwards, so changing style keeps the indicator in the same place.
            Point center = getCenter();
            BitmapDrawable icon = (BitmapDrawable)getContext().getResources().getDrawable(resource);
            setFrame(new Rect(0, 0, icon.getBitmap().getWidth(), icon.getBitmap().getHeight()));
            setCenter(center);
            setBackgroundDrawable(icon);
        }
    }

    public void setIsAnimating(boolean isAnimating)
    {
        if (isAnimating == _isAnimating)
            return;

        _isAnimating = isAnimating;

        updateState();
    }

    public void setIsAlwaysVisible(boolean isAlwaysVisible)
    {
        if (isAlwaysVisible == _isAlwaysVisible)
            return;

        _isAlwaysVisible = isAlwaysVisible;

        updateState();
    }
    //endregion
}

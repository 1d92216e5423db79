package com.alsator.p865.view.controls;

import android.view.animation.Animation;

/**
 * Animation listener with empty callbacks, so users override only the one they need.
 */
public class SimplifiedAnimationListener implements Animation.AnimationListener
{
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}

/*
 * Animates a CustomView by setting a new interpolated frame on every animation step. The view is
 * laid out again through setFrame each time, rather than drawn transformed.
 */
package com.alsator.p865.view.controls;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves and resizes a CustomView from its frame at creation to the given frame.
 */
public class FrameAnimation extends Animation
{
    private CustomView _view;
    private CustomView.Rect _frameFrom;
    private CustomView.Rect _frameTo;

    public FrameAnimation(CustomView view, CustomView.Rect frame)
    {
        _view = view;
        // The start frame is read when the animation is constructed, not when it starts.
        _frameFrom = view.getFrame();
        _frameTo = frame;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        _view.setFrame(new CustomView.Rect(
                step(_frameFrom.origin.x, _frameTo.origin.x, interpolatedTime),
                step(_frameFrom.origin.y, _frameTo.origin.y, interpolatedTime),
                step(_frameFrom.size.width, _frameTo.size.width, interpolatedTime),
                step(_frameFrom.size.height, _frameTo.size.height, interpolatedTime)));
    }

    private static int step(int from, int to, float time)
    {
        // The scaled difference is rounded. For example, 0 to 100 at time 0.25 gives 25, and time
        // 1 gives exactly to.
        return from + Math.round((to - from) * time);
    }

    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}

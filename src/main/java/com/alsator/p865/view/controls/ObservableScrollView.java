/*
 * Forwards ScrollView's scroll and touch callbacks to one optional listener. In both callbacks the
 * scroll view's own handling runs first.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view that tells its listener every scroll position and the end of each drag.
 */
public class ObservableScrollView extends ScrollView implements IObservableScrollView
{
    private IObservableScrollViewListener _listener;

    public ObservableScrollView(Context context)
    {
        super(context);
    }

    @Override
    public void setListener(IObservableScrollViewListener listener)
    {
        _listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);

        if (_listener != null)
            _listener.scrollChanged(this, x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = super.onTouchEvent(event);

        // Both a lifted finger and a cancelled gesture report dragging as true. Positions from any
        // fling that follows still arrive through scrollChanged.
        if (_listener != null && (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL))
            _listener.scrollEnded(this, true);

        return result;
    }
}

package com.alsator.p865.view.controls;

public interface IObservableScrollViewListener
{
    void scrollChanged(IObservableScrollView scrollView, int x, int y);

    /**
     * dragging is true when the scrolling ended because the finger was lifted.
     */
    void scrollEnded(IObservableScrollView scrollView, boolean dragging);
}

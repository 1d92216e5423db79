package com.alsator.p865.view.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Absolutely laid out view. Its frame is kept in FrameLayout.LayoutParams (margins are the origin),
 * and it builds itself in the constructor: initialize, loadView, loadViewCompleted. Load, show,
 * hide, unload and dispose only keep the state; subclasses add the work.
 */
public class CustomView extends FrameLayout
{
    protected ICustomViewListener _listener;
    private boolean _isLoaded;
    private boolean _isVisible;

    //region Initialization
    public CustomView(Context context)
    {
        this(context, null);
    }

    public CustomView(Context context, Object data)
    {
        super(context);

        initialize(data);
        loadView();
        loadViewCompleted();
    }

    protected void initialize(Object data)
    {
    }

    protected void loadView()
    {
    }

    protected void loadViewCompleted()
    {
    }
    //endregion

    //region Lifecycle
    public void load()
    {
        _isLoaded = true;
    }

    public void unload()
    {
        _isLoaded = false;
    }

    public void show()
    {
        _isVisible = true;
    }

    public void hide()
    {
        _isVisible = false;
    }

    /**
     * Disposes every CustomView below this one, also through plain view groups such as scroll
     * views.
     */
    public void dispose()
    {
        _listener = null;
        disposeChildren(this);
    }

    private static void disposeChildren(ViewGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            View child = group.getChildAt(i);

            if (child instanceof CustomView)
                ((CustomView)child).dispose();
            else if (child instanceof ViewGroup)
                disposeChildren((ViewGroup)child);
        }
    }

    public boolean getIsLoaded()
    {
        return _isLoaded;
    }

    public boolean getIsVisible()
    {
        return _isVisible;
    }
    //endregion

    //region Layout
    /**
     * A set frame is the exact size, whatever the parent offers (a scroll view measures its
     * content unbounded).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams != null && layoutParams.width >= 0)
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY);

        if (layoutParams != null && layoutParams.height >= 0)
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public Rect getFrame()
    {
        return Rect.fromLayoutParams(getLayoutParams());
    }

    /**
     * Tells the listener after every change of the frame.
     */
    public void setFrame(Rect frame)
    {
        setLayoutParams(frame.toLayoutParams());

        if (_listener != null)
            _listener.customViewDidUpdateBounds(this);
    }

    public Rect getBounds()
    {
        return new Rect(new Point(0, 0), getFrame().size);
    }

    public Point getCenter()
    {
        Rect frame = getFrame();
        return new Point(frame.origin.x + frame.size.width / 2, frame.origin.y + frame.size.height / 2);
    }

    public void setCenter(Point center)
    {
        Rect frame = getFrame();
        frame.origin = new Point(center.x - frame.size.width / 2, center.y - frame.size.height / 2);
        setFrame(frame);
    }

    public ArrayList<View> getSubviews()
    {
        ArrayList<View> subviews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++)
            subviews.add(getChildAt(i));
        return subviews;
    }

    public void removeFromSuperview()
    {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup)getParent()).removeView(this);
    }

    public void setListener(ICustomViewListener listener)
    {
        _listener = listener;
    }
    //endregion

    //region Helpers
    /**
     * Size the view wants at most maxWidth wide, with any height.
     */
    protected Size customViewMeasureViewWithMaxWidth(View view, int maxWidth)
    {
        view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return new Size(view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    /**
     * Sets the text only when it differs, so an unchanged field keeps its cursor and its watchers
     * stay quiet.
     */
    protected void customViewSetTextToTextField(EditText textField, String text)
    {
        if (TextUtils.equals(textField.getText().toString(), text == null ? "" : text))
            return;

        textField.setText(text);
        if (text != null)
            textField.setSelection(text.length());
    }
    //endregion

    //region Types
    public interface ICustomViewListener
    {
        void customViewDidUpdateBounds(CustomView customView);
    }

    public static class Point
    {
        public int x;
        public int y;

        public Point(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        public boolean pointEqualToPoint(Point point)
        {
            return point != null && point.x == x && point.y == y;
        }
    }

    public static class Size
    {
        public int width;
        public int height;

        public Size(int width, int height)
        {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Origin and size, like a frame on screen. offset, inset and union return new rects.
     */
    public static class Rect
    {
        public Point origin;
        public Size size;

        public Rect()
        {
            this(0, 0, 0, 0);
        }

        public Rect(int x, int y, int width, int height)
        {
            origin = new Point(x, y);
            size = new Size(width, height);
        }

        public Rect(Point origin, Size size)
        {
            this(origin.x, origin.y, size.width, size.height);
        }

        public Rect(Rect rect)
        {
            this(rect.origin, rect.size);
        }

        public int left() { return origin.x; }
        public int top() { return origin.y; }
        public int right() { return origin.x + size.width; }
        public int bottom() { return origin.y + size.height; }
        public int width() { return size.width; }
        public int height() { return size.height; }

        public Rect offset(int dx, int dy)
        {
            return new Rect(origin.x + dx, origin.y + dy, size.width, size.height);
        }

        public Rect offset(Point delta)
        {
            return offset(delta.x, delta.y);
        }

        /**
         * Shrinks by inset.width on the left and the right, and by inset.height on the top and
         * the bottom.
         */
        public Rect inset(Size inset)
        {
            return new Rect(origin.x + inset.width, origin.y + inset.height, size.width - inset.width * 2, size.height - inset.height * 2);
        }

        public Rect union(Rect rect)
        {
            int left = Math.min(left(), rect.left());
            int top = Math.min(top(), rect.top());
            return new Rect(left, top, Math.max(right(), rect.right()) - left, Math.max(bottom(), rect.bottom()) - top);
        }

        public boolean intersects(Rect rect)
        {
            return left() < rect.right() && rect.left() < right() && top() < rect.bottom() && rect.top() < bottom();
        }

        public FrameLayout.LayoutParams toLayoutParams()
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(size.width, size.height);
            layoutParams.leftMargin = origin.x;
            layoutParams.topMargin = origin.y;
            return layoutParams;
        }

        /**
         * No layout params give an empty rect at 0,0.
         */
        public static Rect fromLayoutParams(ViewGroup.LayoutParams layoutParams)
        {
            if (layoutParams == null)
                return new Rect();

            Rect rect = new Rect(0, 0, layoutParams.width, layoutParams.height);
            if (layoutParams instanceof ViewGroup.MarginLayoutParams)
            {
                rect.origin.x = ((ViewGroup.MarginLayoutParams)layoutParams).leftMargin;
                rect.origin.y = ((ViewGroup.MarginLayoutParams)layoutParams).topMargin;
            }
            return rect;
        }
    }
    //endregion
}

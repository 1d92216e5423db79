package com.alsator.p865.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

/**
 * A screen-sized view: it takes the screen size as its frame before it loads its views. Clicks
 * on the buttons it creates arrive in buttonClicked, and the soft keyboard is passed in by the
 * main view.
 */
public class BaseView extends CustomView implements View.OnClickListener
{
    private static Size _screenSize;

    //region Initialization
    public BaseView(Context context)
    {
        super(context);
    }

    public BaseView(Context context, Object dataContext)
    {
        super(context, dataContext);
    }

    @Override
    protected void initialize(Object dataContext)
    {
        super.initialize(dataContext);

        setFrame(new Rect(0, 0, _screenSize.width, _screenSize.height));
    }

    /**
     * Usable screen size, set once by the activity before the first view is made.
     */
    public static void setScreenSize(Size size)
    {
        _screenSize = size;
    }
    //endregion

    //region State
    protected void updateState()
    {
    }

    protected void updateStateAnimated(boolean animated)
    {
        updateState();
    }
    //endregion

    //region Events
    protected void buttonClicked(View sender)
    {
    }

    @Override
    public void onClick(View view)
    {
        buttonClicked(view);
    }
    //endregion

    //region Buttons
    /**
     * A button the size of the image, which is its background. The caller adds it to a parent.
     */
    protected CustomButton baseViewCreateButtonWithImage(int resourceId)
    {
        Drawable drawable = getContext().getResources().getDrawable(resourceId);

        CustomButton button = new CustomButton(getContext());
        button.setBackground(drawable);
        button.setFrame(new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        button.setOnClickListener(this);

        return button;
    }

    protected CustomButton baseViewCreateButtonWithText(int resourceId)
    {
        return baseViewCreateButtonWithText(getContext().getString(resourceId));
    }

    /**
     * A full-width button, one margin in from each side, at the top. The caller adds it to a
     * parent and moves it.
     */
    protected CustomButton baseViewCreateButtonWithText(String title)
    {
        CustomButton button = new CustomButton(getContext());
        button.getTextLabel().setText(title);
        button.setFrame(new Rect(Styles.marginDefault(), 0, getBounds().width() - Styles.marginDefault() * 2, Styles.heightDefault1()));
        button.setOnClickListener(this);

        return button;
    }
    //endregion

    //region Keyboard
    /**
     * True when the view makes room for the keyboard itself.
     */
    public boolean baseViewHandlesKeyboard()
    {
        return false;
    }

    public void baseViewKeyboardDidShowWithHeight(int height)
    {
    }

    public void baseViewKeyboardDidHideWithHeight(int height)
    {
    }
    //endregion
}

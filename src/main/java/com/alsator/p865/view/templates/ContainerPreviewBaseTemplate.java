/*
 * Turns a container template into a flat, tappable preview card. loadView drops the scroll view,
 * reattaches the content directly to this view and, when previewBaseTemplateHasColoredBar allows,
 * draws a thin colored bar above the content. While shown, the template is its own click listener
 * and forwards taps to the container's select command. hide removes the listener, so a hidden
 * preview ignores taps.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

public class ContainerPreviewBaseTemplate extends ContainerBaseTemplate
{
    /**
     * Stays null unless previewBaseTemplateHasColoredBar returned true during loadView.
     */
    protected CustomView _viewColoredBar;

    public ContainerPreviewBaseTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void buttonClicked(View button)
    {
        super.buttonClicked(button);

        // show registers this template as its own listener, so a tap on the card arrives with
        // button == this.
        if (button == this)
        {
            // The container is passed to both canExecute and execute; nothing runs if the command
            // declines.
            if (_container.getCommandSelect().canExecute(_container))
                _container.getCommandSelect().execute(_container);
        }
    }

    @Override
    public void show()
    {
        super.show();

        setOnClickListener(this);
    }

    @Override
    public void hide()
    {
        super.hide();

        setOnClickListener(null);
    }

    @Override
    protected boolean baseTemplateLoadsBarTab()
    {
        return false;
    }

    @Override
    protected boolean baseTemplateLoadsBarNavigation()
    {
        return false;
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        _viewContent.setBackgroundColor(Styles.colorBackgroundDefault());
        _viewContent.setPadding(0, 0, 0, 0);

        if (previewBaseTemplateHasColoredBar())
        {
            _viewColoredBar = new CustomView(getContext());
            addView(_viewColoredBar);

            // The bar is inset one default margin on each side and is one separator thick, e.g.
            // width 720 with margin 16 gives a bar 688 wide at x 16.
            _viewColoredBar.setFrame(new CustomView.Rect(
                    Styles.marginDefault(), 0,
                    _viewContent.getBounds().width() - 2 * Styles.marginDefault(), Styles.marginSeparator()));

            // A transparent preview color falls back to the separator color, so the bar is never
            // invisible.
            if (_container.getColorPreview() != Color.TRANSPARENT)
                _viewColoredBar.setBackgroundColor(_container.getColorPreview());
            else
                _viewColoredBar.setBackgroundColor(Styles.colorSeparator());

            // Shifts the content down by the bar's bottom so it starts directly under the bar.
            _viewContent.setFrame(_viewContent.getFrame().offset(new CustomView.Point(0, _viewColoredBar.getFrame().bottom())));
        }

        ((ViewGroup) _viewScroll.getParent()).removeView(_viewScroll);
        // After this, _viewScroll is null, so nothing later in this template may use it.
        _viewScroll = null;

        // remove content from scroll view and add to main view

        ((ViewGroup) _viewContent.getParent()).removeView(_viewContent);
        // A view can have only one parent, so the content is removed from the scroll view before
        // it is added here.
        addView(_viewContent);

        if (_barSocial != null)
        {
            _barSocial.removeFromSuperview();
            // Re-added last, so the social bar comes after the content in child order.
            addView(_barSocial);
        }
    }

    protected boolean previewBaseTemplateHasColoredBar()
    {
        return true;
    }
}

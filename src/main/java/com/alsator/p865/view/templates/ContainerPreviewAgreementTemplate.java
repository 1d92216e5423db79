/*
 * Shows an agreement container as a checkbox labelled with its title and keeps the checkbox in
 * step with the container's hasAgreed flag. A click on the checkbox or on the template flips the
 * flag on the container. A "hasAgreed" change event from the container then calls updateState,
 * which copies the flag into the checkbox's selected state.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.controls.CustomCheckbox;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;

/**
 * An agreement as a checkbox with its title: a tap toggles the container's hasAgreed.
 */
public class ContainerPreviewAgreementTemplate extends ContainerPreviewBaseTemplate
{
    private CustomCheckbox _checkbox;

    public ContainerPreviewAgreementTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        _checkbox = new CustomCheckbox(getContext());
        _viewContent.addView(_checkbox);
        _checkbox.setText(_container.getTitle() != null ? _container.getTitle() : "");
        _checkbox.setOnClickListener(this);
        // The checkbox is inset by a margin on each side and half a margin from the top; its
        // height of 0 is set by sizeToFit.
        _checkbox.setFrame(new CustomView.Rect(Styles.marginDefault(), Styles.marginDefault() / 2, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0));
        _checkbox.sizeToFit();

        CustomView.Rect contentFrame = _viewContent.getFrame();
        // For example, with a margin of 16, a checkbox at y 8 that is 40 high gives a content
        // height of 48 + 8 = 56.
        contentFrame.size.height = _checkbox.getFrame().bottom() + Styles.marginDefault() / 2;
        _viewContent.setFrame(contentFrame);

        CustomView.Rect frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        if (_checkbox != null)
            _checkbox.setSelected(((ContainerAgreement) _container).getHasAgreed());
    }

    @Override
    protected void buttonClicked(View view)
    {
        // Handled here without calling super, so these clicks only toggle the flag.
        if (view == _checkbox || view == this)
        {
            ContainerAgreement agreement = (ContainerAgreement) _container;
            agreement.setHasAgreed(!agreement.getHasAgreed());
            return;
        }
        super.buttonClicked(view);
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if (event.getSource() == _container && event.getPropertyName().equals("hasAgreed"))
            updateState();
    }
}

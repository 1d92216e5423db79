/*
 * Builds the terms wizard page: a header image and terms text by index, skip and next labels, a
 * fixed navigation title, and a skip button in white on the disagree color once the base view
 * loads. Unlike the storage pages, it keeps the base initialize, so no style is forced here.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.styles.Styles;

public class ContainerWizardTermsTemplate extends ContainerWizardBaseTemplate {

    public ContainerWizardTermsTemplate(ContainerBase containerOwner, Context context) {
        super(containerOwner, context);
    }

    @Override
    protected int wizardBaseTemplateGetButtonTextSkip() {
        return R.string.WizardTermsButtonSkip;
    }
    @Override
    protected int wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardTermsButtonNext;
    }
    @Override
    protected void baseTemplateSetNavigationTitle()
    {
        // The title label may be null, so the text is set only when the label exists.
        if (_barNavigationLabelTitle != null)
        {
            _barNavigationLabelTitle.setText(R.string.WizardTermsNavigationTitle);
        }
    }

    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index) {
        // Index 0 returns the header Drawable, index 1 the terms String, and anything else null.
        switch (index)
        {
            case 0:
                return getContext().getResources().getDrawable(R.drawable.header_wizard);
            case 1:
                return getContext().getResources().getString(R.string.WizardTermsText);
        }
        return null;
    }

    @Override
    protected void loadView()
    {
        super.loadView();
        _buttonSkip.getTextLabel().setTextColor(Color.WHITE);
        _buttonSkip.setBackgroundColor(Styles.colorDisagree());
    }
}

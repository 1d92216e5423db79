/*
 * Wizard step in the default Wide style: a full-width header image, the privacy text, its own
 * navigation title and custom Next and Skip labels. The Skip button is recolored after the base
 * layout.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.styles.Styles;

public class ContainerWizardPrivacyTemplate extends ContainerWizardBaseTemplate {
    public ContainerWizardPrivacyTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    protected void loadView() {
        super.loadView();

        // This runs after super.loadView, because the base creates the Skip button there and gives
        // it a transparent background and default text color, which this call replaces with white
        // text on the disagree color.
        _buttonSkip.getTextLabel().setTextColor(Color.WHITE);
        _buttonSkip.setBackgroundColor(Styles.colorDisagree());
    }

    protected Object wizardBaseTemplateGetContextAtIndex(int nIndex) {
        switch (nIndex) {
            case 0: return getContext().getResources().getDrawable(R.drawable.header_wizard);
            case 1: return getContext().getResources().getString(R.string.WizardPrivacyText);
        }

        return null;
    }

    protected void baseTemplateSetNavigationTitle() {
        // The title is set only when the navigation title label exists.
        if (_barNavigationLabelTitle != null) {
            _barNavigationLabelTitle.setText(R.string.WizardPrivacyNavigationTitle);
        }
    }

    protected int wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardPrivacyButtonNext;
    }

    protected int wizardBaseTemplateGetButtonTextSkip() {
        return R.string.WizardPrivacyButtonSkip;
    }
}

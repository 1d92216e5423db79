/*
 * Wizard step with a centered push icon above an explanatory text, a custom Next label and the
 * default Skip label.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardPushTemplate extends ContainerWizardBaseTemplate {
    public ContainerWizardPushTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    protected void initialize(Object object) {
        super.initialize(object);

        // Set after super.initialize, because that call resets the style to Wide.
        _style = WizardStyles.Center;
    }

    protected Object wizardBaseTemplateGetContextAtIndex(int nIndex) {
        switch (nIndex) {
            case 0: return getContext().getResources().getDrawable(R.drawable.icon_push);
            case 1: return getContext().getResources().getString(R.string.WizardPushText);
        }

        return null;
    }

    protected int wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardPushButtonNext;
    }
}

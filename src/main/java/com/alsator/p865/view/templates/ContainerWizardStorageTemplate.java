/*
 * Builds a centered wizard page from the storage icon and text resources, with both skip and next
 * labels. After the base view is built, it recolors the skip button to white text on the disagree
 * color.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.view.styles.Styles;

public class ContainerWizardStorageTemplate extends ContainerWizardBaseTemplate {

    public ContainerWizardStorageTemplate(ContainerBase containerOwner, Context context) {
        super(containerOwner, context);
    }

    @Override
    protected void initialize(Object dataContext)
    {
        super.initialize(dataContext);
        _style = WizardStyles.Center;
    }

    @Override
    protected int wizardBaseTemplateGetButtonTextSkip() {
        return R.string.WizardStorageButtonSkip;
    }

    @Override
    protected int wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardStorageButtonNext;
    }

    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index) {
        // Index 0 gives the icon Drawable, index 1 the body String, and every other index null.
        switch (index)
        {
            case 0:
                return getContext().getResources().getDrawable(R.drawable.icon_storage);
            case 1:
                return getContext().getResources().getString(R.string.WizardStorageText);
        }
        return null;
    }

    @Override
    protected void loadView()
    {
        // The skip button is recolored only after super.loadView() returns, so these settings take
        // effect over any set earlier in that call.
        super.loadView();
        _buttonSkip.getTextLabel().setTextColor(Color.WHITE);
        _buttonSkip.setBackgroundColor(Styles.colorDisagree());
    }
}

/*
 * Builds a centered wizard page from the storage-denied icon and text resources with a single
 * next-button label, handing the icon and text to the base template by index.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerWizardStorageDeniedTemplate extends ContainerWizardBaseTemplate {

    public ContainerWizardStorageDeniedTemplate(ContainerBase containerOwner, Context context) {
        super(containerOwner, context);
    }

    @Override
    protected void initialize(Object dataContext)
    {
        super.initialize(dataContext);
        _style = WizardStyles.Center;
    }
    @Override
    protected int wizardBaseTemplateGetButtonTextNext() {
        return R.string.WizardStorageDeniedButtonNext;
    }
    @Override
    protected Object wizardBaseTemplateGetContextAtIndex(int index) {
        // Index 0 yields a Drawable and index 1 a String; any other index gives null, so callers
        // must handle a missing entry.
        switch (index)
        {
            case 0:
                return getContext().getResources().getDrawable(R.drawable.icon_storage_denied);
            case 1:
                return getContext().getResources().getString(R.string.WizardStorageDeniedText);
        }
        return null;
    }
}

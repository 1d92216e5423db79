/*
 * Picks the preview template by testing the container's runtime type in a fixed order, and falls
 * back to the default template. The first check that matches wins, so if one listed type extended
 * another, the order would decide between them. A null container matches no instanceof test and
 * goes to the default template. Agreements also get a template of their own, checked first.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerGallery;
import com.alsator.p865.valueObjects.ContainerSearchInput;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.templates.ContainerPreviewAgreementTemplate;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.alsator.p865.view.templates.ContainerPreviewDefaultTemplate;
import com.alsator.p865.view.templates.ContainerPreviewGalleryTemplate;
import com.alsator.p865.view.templates.ContainerPreviewSearchInputTemplate;
import com.alsator.p865.view.templates.ContainerPreviewSessionTemplate;
import com.alsator.p865.view.templates.ContainerPreviewTextTemplate;
import com.alsator.p865.view.templates.ContainerPreviewUserTemplate;

/**
 * The preview (list entry) for a container: its own kind for galleries, search inputs, sessions,
 * texts and users (speakers too), the default one for everything else.
 */
public final class ContainerPreviewTemplateSelector
{
    public static ContainerPreviewBaseTemplate selectTemplateForContainer(ContainerBase container, Context context)
    {
        if (container instanceof ContainerAgreement)
            return new ContainerPreviewAgreementTemplate(container, context);

        if (container instanceof ContainerGallery)
            return new ContainerPreviewGalleryTemplate(container, context);

        if (container instanceof ContainerSearchInput)
            return new ContainerPreviewSearchInputTemplate(container, context);

        if (container instanceof ContainerSession)
            return new ContainerPreviewSessionTemplate(container, context);

        if (container instanceof ContainerText)
            return new ContainerPreviewTextTemplate(container, context);

        if (container instanceof ContainerUser)
            return new ContainerPreviewUserTemplate(container, context);

        return new ContainerPreviewDefaultTemplate(container, context);
    }
}

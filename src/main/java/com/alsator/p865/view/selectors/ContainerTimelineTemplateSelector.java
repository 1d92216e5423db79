/*
 * Checks for messages first and hands every other container to ContainerPreviewTemplateSelector.
 * Timeline entries that are not messages therefore get exactly the same template as they would in
 * a preview list.
 */
package com.alsator.p865.view.selectors;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;
import com.alsator.p865.view.templates.ContainerPreviewMessageTemplate;

/**
 * Timeline entries: a message shows as its bubble, anything else as its preview.
 */
public final class ContainerTimelineTemplateSelector
{
    public static ContainerPreviewBaseTemplate selectTemplateForContainer(ContainerBase container, Context context)
    {
        if (container instanceof ContainerMessage)
            return new ContainerPreviewMessageTemplate(container, context);

        return ContainerPreviewTemplateSelector.selectTemplateForContainer(container, context);
    }
}

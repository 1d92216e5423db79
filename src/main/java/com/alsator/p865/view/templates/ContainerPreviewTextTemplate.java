/*
 * Builds a text container's preview from its HTML text, falling back to the title when the text is
 * null or empty. baseTemplateCreateLabelHTML creates the label, which is then moved down half a
 * margin. The content view and the template take their heights from the label's bottom.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

/**
 * A text container's HTML text (its title when it has no text), with half a margin above and
 * below. The template is as tall as the text.
 */
public class ContainerPreviewTextTemplate extends ContainerPreviewBaseTemplate
{
    public ContainerPreviewTextTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        String text = ((ContainerText) _container).getText();
        if (text == null || text.length() == 0)
            text = _container.getTitle() != null ? _container.getTitle() : "";

        TextView label = baseTemplateCreateLabelHTML(_viewContent, text);
        // For example, with a margin of 16, a label 100 high moves to y 8, so the content becomes
        // 108 + 8 = 116 high.
        CustomView.Rect labelFrame = CustomView.Rect.fromLayoutParams(label.getLayoutParams()).offset(0, Styles.marginDefault() / 2);
        label.setLayoutParams(labelFrame.toLayoutParams());

        CustomView.Rect contentFrame = _viewContent.getFrame();
        contentFrame.size.height = labelFrame.bottom() + Styles.marginDefault() / 2;
        _viewContent.setFrame(contentFrame);

        CustomView.Rect frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        // The colored bar appears for any preview color except fully transparent.
        return _container.getColorPreview() != Color.TRANSPARENT;
    }
}

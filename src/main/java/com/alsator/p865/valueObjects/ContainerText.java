package com.alsator.p865.valueObjects;

/**
 * A text page. Its "Text" property is shown with the user's "{metadata_N}" values filled in.
 */
public class ContainerText extends ContainerTimelineBase {

    public String getText() { return _text; }
    public void setText(String text) { _text = text; }

    private String _text;
}

package com.alsator.p865.valueObjects;

/**
 * An image ("FileHash") with a text.
 */
public class ContainerImage extends ContainerBase {

    public String getFilePathImage() { return getFilePath("FileHash"); }

    public String getText() { return getPropertyValue("Text"); }
}

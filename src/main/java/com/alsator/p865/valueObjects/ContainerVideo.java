package com.alsator.p865.valueObjects;

/**
 * A video ("FileHash") with a text.
 */
public class ContainerVideo extends ContainerBase {

    public String getFilePathVideo() { return getFilePath("FileHash"); }

    public String getText() { return getPropertyValue("Text"); }
}

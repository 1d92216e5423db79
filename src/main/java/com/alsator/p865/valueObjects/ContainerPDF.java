package com.alsator.p865.valueObjects;

/**
 * A PDF document ("FileHash") opened in a viewer app.
 */
public class ContainerPDF extends ContainerBase {

    public String getFilePathPDF() { return getFilePath("FileHash"); }
}

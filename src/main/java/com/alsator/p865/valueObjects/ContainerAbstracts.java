package com.alsator.p865.valueObjects;

/**
 * The list of abstracts; its "HeaderMyFileHash" image heads the user's liked abstracts.
 */
public class ContainerAbstracts extends ContainerFolder {

    public String getFilePathHeaderMy() { return getFilePath("HeaderMyFileHash"); }
}

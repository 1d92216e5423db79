package com.alsator.p865.valueObjects;

/**
 * A gallery of images and videos.
 */
public class ContainerGallery extends ContainerFolder {
}

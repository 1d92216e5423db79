package com.alsator.p865.valueObjects;

/**
 * The moments (photo booth) of the event.
 */
public class ContainerMoments extends ContainerFolder {
}

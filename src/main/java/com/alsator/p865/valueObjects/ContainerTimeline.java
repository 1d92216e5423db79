package com.alsator.p865.valueObjects;

/**
 * The timeline of the event.
 */
public class ContainerTimeline extends ContainerFolder {
}

package com.alsator.p865.valueObjects;

/**
 * An abstract (a paper) that can be liked.
 */
public class ContainerAbstract extends ContainerTimelineBase {
}

package com.alsator.p865.valueObjects;

/**
 * The list of the event's users.
 */
public class ContainerUsers extends ContainerFolder {
}

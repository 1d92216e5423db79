package com.alsator.p865.valueObjects;

/**
 * A conversation about a container (its target).
 */
public class ContainerMessages extends ContainerFolder {
    public String getTargetIdentifier() { return null; }
}

package com.alsator.p865.valueObjects;

/**
 * A container that lists its children.
 */
public class ContainerFolder extends ContainerBase {

    /** "MarginVertical": 2 puts the default margin between the children; 0 when not set. */
    public Integer getMarginVertical() {
        String value = getPropertyValue("MarginVertical");
        return value != null ? Integer.valueOf(value) : 0;
    }
}

package com.alsator.p865.valueObjects;

/**
 * A phone number that is called when selected.
 */
public class ContainerPhone extends ContainerBase {

    public String getNumber() { return getPropertyValue("Number"); }
}

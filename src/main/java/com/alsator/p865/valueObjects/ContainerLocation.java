/*
 * Reads a place's coordinates from its text properties.
 */
package com.alsator.p865.valueObjects;

/**
 * A place opened in the maps app ("Latitude", "Longitude").
 */
public class ContainerLocation extends ContainerBase {

    public boolean hasLocationInformation() {
        return getPropertyValue("Latitude") != null && getPropertyValue("Longitude") != null;
    }

    /**
     * Call hasLocationInformation first: a missing value makes parseDouble throw
     * NullPointerException, and non-numeric text throws NumberFormatException.
     */
    public double getLatitude() { return Double.parseDouble(getPropertyValue("Latitude")); }

    public double getLongitude() { return Double.parseDouble(getPropertyValue("Longitude")); }
}

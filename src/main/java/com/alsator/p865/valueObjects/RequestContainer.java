package com.alsator.p865.valueObjects;

/**
 * Sends a container (by identifier) to the user; answered by a plain FTResponse.
 */
public class RequestContainer extends RequestBase {

    public String getIdentifier() {
        return getPropertyString("identifier");
    }
    public void setIdentifier(String identifier) {
        setProperty("identifier", identifier);
    }
}

package com.alsator.p865.valueObjects;

/**
 * Logs in with login name and password; answered by a RequestUser.ResponseUser.
 */
public class RequestLogin extends RequestBase {

    public String getIdentifier() {
        return getPropertyString("identifier");
    }
    public void setIdentifier(String identifier) {
        setProperty("identifier", identifier);
    }

    public void setPassword(String password) {
        setProperty("password", password);
    }
}

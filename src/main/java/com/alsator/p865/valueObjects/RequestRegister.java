package com.alsator.p865.valueObjects;

/**
 * Registers an account (login name and password) or a guest; answered by a
 * RequestUser.ResponseUser.
 */
public class RequestRegister extends RequestBase {

    public String getIdentifier() {
        return getPropertyString("identifier");
    }
    public void setIdentifier(String identifier) {
        setProperty("identifier", identifier);
    }

    public String getPassword() {
        return getPropertyString("password");
    }
    public void setPassword(String password) {
        setProperty("password", password);
    }

    public boolean getGuest() {
        return Boolean.TRUE.equals(getPropertyBoolean("guest"));
    }
    public void setGuest(boolean guest) {
        setProperty("guest", guest);
    }
}

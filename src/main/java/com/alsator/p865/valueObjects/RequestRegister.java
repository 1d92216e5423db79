package com.alsator.p865.valueObjects;

/**
 * Registers an account (login name and password) or a guest; answered by a
 * RequestUser.ResponseUser.
 */
public class RequestRegister extends RequestLogin {

    public void setGuest(boolean guest) {
        setProperty("guest", guest);
    }
}

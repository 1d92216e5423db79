package com.alsator.p865.valueObjects;

/**
 * Asks for a password reset for a mail address; answered by a plain FTResponse.
 */
public class RequestPassword extends RequestBase {

    public String getMail() {
        return getPropertyString("mail");
    }
    public void setMail(String mail) {
        setProperty("mail", mail);
    }
}

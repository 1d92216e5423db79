package com.alsator.p865.valueObjects;

/**
 * Saves the user's profile (confirmation, metadata values, answers, photo); answered by a
 * RequestUser.ResponseUser.
 */
public class RequestUserUpdate extends RequestBase {

    public RequestUser.ResponseUser getUser() {
        return (RequestUser.ResponseUser)getProperty("user");
    }
    public void setUser(RequestUser.ResponseUser user) {
        setProperty("user", user);
    }
}

package com.alsator.p865.valueObjects;

/**
 * One logged user action (screen shown, share, search, scan, ...) with its target and data;
 * ActionHandler sends them in a RequestList. Answered by a plain FTResponse.
 */
public class RequestAction extends RequestBase {

    public RequestAction() {
        super();
    }

    public RequestAction(int action, String targetIdentifier, String data) {
        super();
        setAction(action);
        setTargetIdentifier(targetIdentifier);
        setData(data);
    }

    public String getIdentifier() {
        return getPropertyString("identifier");
    }
    public void setIdentifier(String identifier) {
        setProperty("identifier", identifier);
    }

    public int getAction() {
        Integer action = getPropertyInteger("action");
        return action != null ? action : 0;
    }
    public void setAction(Integer action) {
        setProperty("action", action);
    }

    public String getTargetIdentifier() {
        return getPropertyString("targetIdentifier");
    }
    public void setTargetIdentifier(String targetIdentifier) {
        setProperty("targetIdentifier", targetIdentifier);
    }

    public String getData() {
        return getPropertyString("data");
    }
    public void setData(String data) {
        setProperty("data", data);
    }

    /** Unix seconds, 0 when not set. */
    public int getCreatedOn() {
        Integer createdOn = getPropertyInteger("createdOn");
        return createdOn != null ? createdOn : 0;
    }
    public void setCreatedOn(Integer createdOn) {
        setProperty("createdOn", createdOn);
    }
}

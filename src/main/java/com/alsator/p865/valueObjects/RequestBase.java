package com.alsator.p865.valueObjects;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import jalredor.FTMessage;
import jalredor.FTResponse;

/**
 * A request for the backend. Handlers add it to Model.getRequests(); the RequestHandler sends it
 * (filling in the user and project when not set), sets the response (null when the server can't be
 * reached) and moves it to Model.getCompletedRequests(). Response, context and listeners stay on
 * this side; only the properties travel.
 */
public class RequestBase extends FTMessage {

    //region "Public"
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _listeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _listeners.remove(listener);
    }

    /** Handlers mark the requests they started by listening to them. */
    public boolean isListener(PropertyChangeListener listener) {
        return _listeners.contains(listener);
    }
    //endregion "Public"

    //region "Properties"
    public Integer getUserId() {
        return getPropertyInteger("userId");
    }
    public void setUserId(Integer userId) {
        setProperty("userId", userId);
    }

    public Integer getProjectId() {
        return getPropertyInteger("projectId");
    }
    public void setProjectId(Integer projectId) {
        setProperty("projectId", projectId);
    }

    public FTResponse getResponse() {
        return _response;
    }
    public void setResponse(FTResponse response) {
        _response = response;
    }

    public Object getContext() {
        return _context;
    }
    public void setContext(Object context) {
        _context = context;
    }
    //endregion "Properties"

    //region "Private Attributes"
    private FTResponse _response;
    private Object _context;
    private final ArrayList<PropertyChangeListener> _listeners = new ArrayList<PropertyChangeListener>();
    //endregion "Private Attributes"
}

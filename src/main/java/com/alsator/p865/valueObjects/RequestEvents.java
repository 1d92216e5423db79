/*
 * Request for the user's agenda. Its ResponseEvents holds the entries as an "events" property,
 * cast unchecked to a list of ResponseEvent.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

import jalredor.FTResponse;

/**
 * Fetches the user's agenda.
 */
public class RequestEvents extends RequestBase {

    public class ResponseEvents extends FTResponse {

        @SuppressWarnings("unchecked")
        public ArrayList<RequestEvent.ResponseEvent> getEvents() {
            return (ArrayList<RequestEvent.ResponseEvent>)getProperty("events");
        }
    }
}

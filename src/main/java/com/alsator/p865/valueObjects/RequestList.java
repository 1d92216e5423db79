package com.alsator.p865.valueObjects;

import java.util.ArrayList;

import jalredor.FTResponse;

/**
 * A batch of requests; the answer holds one response per request, in the same order.
 */
public class RequestList extends RequestBase {

    @SuppressWarnings("unchecked")
    public ArrayList<RequestBase> getRequests() {
        return (ArrayList<RequestBase>)getProperty("requests");
    }
    public void setRequests(ArrayList<RequestBase> requests) {
        setProperty("requests", requests);
    }

    public class ResponseList extends FTResponse {

        @SuppressWarnings("unchecked")
        public ArrayList<Object> getResponses() {
            return (ArrayList<Object>)getProperty("responses");
        }
    }
}

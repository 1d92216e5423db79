package com.alsator.p865.valueObjects;

import java.util.HashMap;

import jalredor.FTResponse;

/**
 * Fetches the share counts per target.
 */
public class RequestShares extends RequestBase {

    public class ResponseShares extends FTResponse {

        /** Target identifier -> count (a Double, as read from JSON). */
        @SuppressWarnings("unchecked")
        public HashMap<String, Object> getShares() {
            return (HashMap<String, Object>)getProperty("shares");
        }
    }
}

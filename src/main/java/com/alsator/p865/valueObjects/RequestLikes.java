package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.HashMap;

import jalredor.FTResponse;

/**
 * Fetches the user's likes and, per target, how many other users like it.
 */
public class RequestLikes extends RequestBase {

    public class ResponseLikes extends FTResponse {

        @SuppressWarnings("unchecked")
        public ArrayList<RequestLike.ResponseLike> getLikes() {
            return (ArrayList<RequestLike.ResponseLike>)getProperty("likes");
        }

        /** Target identifier -> count (a Double, as read from JSON). */
        @SuppressWarnings("unchecked")
        public HashMap<String, Object> getLikesGlobal() {
            return (HashMap<String, Object>)getProperty("likesGlobal");
        }
    }
}

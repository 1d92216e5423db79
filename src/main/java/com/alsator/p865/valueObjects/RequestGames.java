package com.alsator.p865.valueObjects;

import java.util.HashMap;

import jalredor.FTResponse;

/**
 * Fetches the game results of every user of the project.
 */
public class RequestGames extends RequestBase {

    public class ResponseGames extends FTResponse {

        /** User id -> game id (Games.games ordinal) -> result, the ids as strings. */
        @SuppressWarnings("unchecked")
        public HashMap<String, HashMap<String, ResponseResult>> getResults() {
            return (HashMap<String, HashMap<String, ResponseResult>>)getProperty("results");
        }
    }

    public class ResponseResult extends FTResponse {

        public Integer getCount() {
            return getPropertyInteger("count");
        }

        /** The Games.badges ordinal. */
        public Integer getBadge() {
            return getPropertyInteger("badge");
        }

        public Integer getPoints() {
            return getPropertyInteger("points");
        }
    }
}

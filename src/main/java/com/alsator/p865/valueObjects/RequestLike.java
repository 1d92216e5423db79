/*
 * A like request whose only payload is one ResponseLike under the key "like", holding the target
 * identifier, the creation time and the like-or-unlike flag, all stored through the inherited
 * string-keyed properties.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

/**
 * Likes or unlikes a target for the user; answered by a plain FTResponse.
 */
public class RequestLike extends RequestBase {

    public ResponseLike getLike() {
        return (ResponseLike)getProperty("like");
    }
    public void setLike(ResponseLike like) {
        setProperty("like", like);
    }

    /**
     * An inner class, so an instance can only be created through an enclosing RequestLike;
     * RequestLikes reuses this type for its list of likes.
     */
    public class ResponseLike extends FTResponse {

        public String getTargetIdentifier() {
            return getPropertyString("targetIdentifier");
        }
        public void setTargetIdentifier(String targetIdentifier) {
            setProperty("targetIdentifier", targetIdentifier);
        }

        public Integer getCreatedOn() {
            return getPropertyInteger("createdOn");
        }
        public void setCreatedOn(Integer createdOn) {
            setProperty("createdOn", createdOn);
        }

        public Boolean getIsLike() {
            return getPropertyBoolean("isLike");
        }
        public void setIsLike(Boolean isLike) {
            setProperty("isLike", isLike);
        }
    }
}

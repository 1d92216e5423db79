package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

/**
 * Adds a session to the user's agenda or removes it; answered by a plain FTResponse.
 */
public class RequestEvent extends RequestBase {

    public ResponseEvent getEvent() {
        return (ResponseEvent)getProperty("event");
    }
    public void setEvent(ResponseEvent event) {
        setProperty("event", event);
    }

    /** One agenda entry: a container identifier and class name, and whether it is in the agenda. */
    public class ResponseEvent extends FTResponse {

        public String getIdentifier() {
            return getPropertyString("identifier");
        }
        public void setIdentifier(String identifier) {
            setProperty("identifier", identifier);
        }

        public String getClassName() {
            return getPropertyString("className");
        }
        public void setClassName(String className) {
            setProperty("className", className);
        }

        public Integer getTimestamp() {
            return getPropertyInteger("timestamp");
        }
        public void setTimestamp(Integer timestamp) {
            setProperty("timestamp", timestamp);
        }

        public Boolean getIsInAgenda() {
            return getPropertyBoolean("isInAgenda");
        }
        public void setIsInAgenda(Boolean isInAgenda) {
            setProperty("isInAgenda", isInAgenda);
        }
    }
}

package com.alsator.p865.valueObjects;

import jalredor.valueObjects.FTResponseResource;

/**
 * A message of a conversation.
 */
public class ContainerMessage extends ContainerTimelineBase {
    /** The message as the backend sends it. */
    public class Message {
        public String getText() { return null; }
        public FTResponseResource getResource() { return null; }
        public int getUserId() { return 0; }
        /** Seconds since the epoch from which the message is shown. */
        public int getVisibleFrom() { return 0; }
        /** The receiver role; 3 lets the message be shared. */
        public Integer getReceiverRoleId() { return 0; }
    }

    public Message getMessage() { return _message; }

    private final Message _message = new Message();
}

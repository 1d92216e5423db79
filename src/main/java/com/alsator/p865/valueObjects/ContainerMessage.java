package com.alsator.p865.valueObjects;

import jalredor.valueObjects.FTResponseResource;

/**
 * A message of a conversation.
 */
public class ContainerMessage extends ContainerTimelineBase {

    /** The message as the backend sends it. */
    public class Message {
        public String getText() { return _text; }
        public FTResponseResource getResource() { return _resource; }
        public int getUserId() { return _userId; }
        /** Seconds since the epoch from which the message is shown. */
        public int getVisibleFrom() { return _visibleFrom; }
        /** The receiver role; 3 lets the message be shared. */
        public Integer getReceiverRoleId() { return _receiverRoleId; }

        private String _text;
        private FTResponseResource _resource;
        private int _userId;
        private int _visibleFrom;
        private Integer _receiverRoleId = 0;
    }

    public Message getMessage() { return _message; }

    private final Message _message = new Message();
}

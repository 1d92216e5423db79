package com.alsator.p865.valueObjects;

import java.util.ArrayList;

/**
 * A speaker of sessions. "UserIdentifier" names the speaker's user (or another speaker entry
 * that stands for the same person).
 */
public class ContainerSpeaker extends ContainerUser {

    public String getUserIdentifierString() { return getPropertyValue("UserIdentifier"); }

    public ArrayList<ContainerSession> getSessions() { return _sessions; }
    public void setSessions(ArrayList<ContainerSession> sessions) { _sessions = sessions; }

    private ArrayList<ContainerSession> _sessions;
}

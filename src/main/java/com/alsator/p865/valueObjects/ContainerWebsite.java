package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * A web page shown in the app ("Path"). A personalized page gets the user and project added to
 * its address.
 */
public class ContainerWebsite extends ContainerBase {

    public String getPath() { return _path != null ? _path : getPropertyValue("Path"); }
    public void setPath(String path) { _path = path; }

    /** "IsPersonalized" = "1" in the project, or set by a handler. */
    public boolean getIsPersonalized() { return _isPersonalized || "1".equals(getPropertyValue("IsPersonalized")); }
    public void setIsPersonalized(boolean isPersonalized) { _isPersonalized = isPersonalized; }

    /** "IsSendButtonVisible" = "1": the page may be sent to the user (by mail). */
    public boolean isSendButtonVisible() { return "1".equals(getPropertyValue("IsSendButtonVisible")); }

    public ICommand getCommandSend() { return _commandSend; }
    public void setCommandSend(ICommand commandSend) { _commandSend = commandSend; }

    private String _path;
    private boolean _isPersonalized;
    private ICommand _commandSend;
}

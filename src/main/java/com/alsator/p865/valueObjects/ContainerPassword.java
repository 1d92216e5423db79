package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * The forgotten-password screen: the mail address a reset is requested for.
 */
public class ContainerPassword extends ContainerBase {

    public String getMail() { return _mail; }
    public void setMail(String mail) { _mail = mail; notify("mail"); }

    public ICommand getCommandReset() { return _commandReset; }
    public void setCommandReset(ICommand command) { _commandReset = command; }

    private String _mail;
    private ICommand _commandReset;
}

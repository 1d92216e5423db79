/*
 * Carries the two share actions for a moment's photo. Callers set the Twitter and Facebook
 * commands, which are stored without notification and stay null until set.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

/**
 * A moment's photo to share on Twitter or Facebook.
 */
public class ContainerMomentsShare extends ContainerBase {
    public File getImage() { return null; }

    public ICommand getCommandTwitter() { return _commandTwitter; }
    public void setCommandTwitter(ICommand command) { _commandTwitter = command; }

    public ICommand getCommandFacebook() { return _commandFacebook; }
    public void setCommandFacebook(ICommand command) { _commandFacebook = command; }

    private ICommand _commandTwitter;
    private ICommand _commandFacebook;
}

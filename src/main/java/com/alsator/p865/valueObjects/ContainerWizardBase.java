package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * A step of the onboarding wizard with its next and skip commands.
 */
public class ContainerWizardBase extends ContainerBase {

    public ICommand getCommandNext() { return _commandNext; }
    public void setCommandNext(ICommand command) { _commandNext = command; }

    public ICommand getCommandSkip() { return _commandSkip; }
    public void setCommandSkip(ICommand command) { _commandSkip = command; }

    private ICommand _commandNext;
    private ICommand _commandSkip;
}

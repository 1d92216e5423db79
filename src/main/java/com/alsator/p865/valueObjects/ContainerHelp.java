package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Help pages; during onboarding left only by the next command.
 */
public class ContainerHelp extends ContainerFolder {

    public ICommand getCommandNext() { return _commandNext; }
    public void setCommandNext(ICommand command) { _commandNext = command; }

    private ICommand _commandNext;
}

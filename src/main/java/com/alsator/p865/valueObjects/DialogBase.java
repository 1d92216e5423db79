package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * A dialog shown over the screens while it is Model.getDialog(). Its close command (set by the
 * handlers when it is initialized) takes it away again.
 */
public class DialogBase extends ContainerBase {

    public ICommand getCommandClose() {
        return _commandClose;
    }

    public void setCommandClose(ICommand commandClose) {
        _commandClose = commandClose;
    }

    private ICommand _commandClose;
}

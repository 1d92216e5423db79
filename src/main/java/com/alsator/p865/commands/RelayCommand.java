package com.alsator.p865.commands;

import com.alsator.p865.controller.BaseHandler;

/**
 * A command of an object (mostly a container) that relays canExecute and execute to the handler
 * that created it. A disposed command can't execute.
 */
public class RelayCommand implements ICommand {

    //region "Constructors / Destructor"
    public RelayCommand(Object object, BaseHandler handler) {
        _object = object;
        _handler = handler;
    }

    public void dispose() {
        _handler = null;
        _listener = null;
    }
    //endregion "Constructors / Destructor"

    //region "Public"
    @Override
    public boolean canExecute(Object parameter) {
        return _handler != null && _handler.relayCommandCanExecute(this, parameter);
    }

    @Override
    public void execute(Object parameter) {
        if (_handler != null) {
            _handler.relayCommandExecute(this, parameter);
        }
    }

    @Override
    public void setListener(ICommandListener listener) {
        _listener = listener;
    }

    /** Tells the listener that canExecute may answer differently now. */
    public void trigerCanExecuteChanged() {
        if (_listener != null) {
            _listener.commandCanExecuteChanged(this);
        }
    }

    public Object getObject() {
        return _object;
    }
    //endregion "Public"

    //region "Private Attributes"
    private final Object _object;
    private BaseHandler _handler;
    private ICommandListener _listener;
    //endregion "Private Attributes"
}

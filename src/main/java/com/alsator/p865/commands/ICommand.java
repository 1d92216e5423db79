package com.alsator.p865.commands;

/**
 * A command a view can run with a parameter, after asking whether it can. One listener hears when
 * the answer of canExecute may have changed.
 */
public interface ICommand {
    boolean canExecute(Object parameter);
    void execute(Object parameter);
    void setListener(ICommandListener listener);

    //region "Interfaces"
    interface ICommandListener {
        void commandCanExecuteChanged(ICommand command);
    }
    //endregion "Interfaces"
}

package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * Announces a badge just won; it can lead to the achievements screen.
 */
public class DialogBadge extends DialogBase {

    public GameResult getResult() {
        return _result;
    }

    public void setResult(GameResult result) {
        _result = result;
    }

    public ICommand getCommandArchievements() {
        return _commandArchievements;
    }

    public void setCommandArchievements(ICommand commandArchievements) {
        _commandArchievements = commandArchievements;
    }

    private GameResult _result;
    private ICommand _commandArchievements;
}

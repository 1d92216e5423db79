package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * The content shown after login: the chosen language's content, the landing page.
 */
public class ContainerContent extends ContainerLanguage {

    public ICommand getCommandSearch() { return _commandSearch; }
    public void setCommandSearch(ICommand commandSearch) { _commandSearch = commandSearch; }

    private ICommand _commandSearch;
}

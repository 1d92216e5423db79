package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

/**
 * A search field inside a folder; its command opens a search for the typed term.
 */
public class ContainerSearchInput extends ContainerBase {

    public String getText() { return getPropertyValue("Text"); }

    public ICommand getCommandSearch() { return _commandSearch; }
    public void setCommandSearch(ICommand commandSearch) { _commandSearch = commandSearch; }

    private ICommand _commandSearch;
}

package com.alsator.p865.valueObjects;

/**
 * Search results (its children) for a term.
 */
public class ContainerSearch extends ContainerFolder {

    public String getTerm() { return _term; }
    public void setTerm(String term) { _term = term; notify("term"); }

    private String _term;
}

/*
 * Holds the progress of a synchronization as two counters, total and done; each setter notifies
 * listeners under its own property name, so a view can redraw the progress.
 */
package com.alsator.p865.valueObjects;

/**
 * The synchronization screen: how many of the queued requests are done.
 */
public class ContainerSynchronization extends ContainerBase {

    public int getCountItemsTotal() { return _countItemsTotal; }
    public void setCountItemsTotal(int countItemsTotal) { _countItemsTotal = countItemsTotal; notify("countItemsTotal"); }

    public int getCountItemsDone() { return _countItemsDone; }
    public void setCountItemsDone(int countItemsDone) { _countItemsDone = countItemsDone; notify("countItemsDone"); }

    private int _countItemsTotal;
    private int _countItemsDone;
}

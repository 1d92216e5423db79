package com.alsator.p865.valueObjects;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;

/**
 * A dialog to pick one of a list of items. The view sets the picked item and then the state
 * (StateSelected, or StateCancelled when dismissed); the listener hears "state" and reads them.
 * The context is whatever the creator wants back with the answer.
 */
public class DialogPickerList extends DialogBase {
    public static final int StateSelected = 3;
    public static final int StateCancelled = 5;

    public DialogPickerList(ArrayList<DialogPickerListItem> items, String title) {
        _items = items;
        setTitle(title);
    }

    public ArrayList<DialogPickerListItem> getItems() {
        return _items;
    }

    public void setListener(PropertyChangeListener listener) {
        if (_listener != null) {
            removePropertyChangeListener(_listener);
        }
        _listener = listener;
        if (listener != null) {
            addPropertyChangeListener(listener);
        }
    }

    public Object getContext() {
        return _context;
    }

    public void setContext(Object context) {
        _context = context;
    }

    public DialogPickerListItem getSelectedItem() {
        return _selectedItem;
    }

    public void setSelectedItem(DialogPickerListItem selectedItem) {
        _selectedItem = selectedItem;
    }

    public int getState() {
        return _state;
    }

    public void setState(int state) {
        _state = state;
        notify("state");
    }

    private final ArrayList<DialogPickerListItem> _items;
    private PropertyChangeListener _listener;
    private Object _context;
    private DialogPickerListItem _selectedItem;
    private int _state;
}

package com.alsator.p865.valueObjects;

/**
 * One entry of a DialogPickerList: its text, an optional icon and the value it stands for.
 */
public class DialogPickerListItem {

    public DialogPickerListItem(String title, Object value) {
        _title = title;
        _value = value;
    }

    public String getTitle() {
        return _title;
    }

    public Object getValue() {
        return _value;
    }

    /** A drawable id, 0 for none. */
    public int getImageResIdIcon() {
        return _imageResIdIcon;
    }

    public void setImageResIdIcon(int imageResIdIcon) {
        _imageResIdIcon = imageResIdIcon;
    }

    private final String _title;
    private final Object _value;
    private int _imageResIdIcon;
}

/*
 * Text input drawn with a one-dp grey border over the default background colour, with default text
 * colour, side padding and vertically centred text; when disabled, the text turns grey. It records
 * each TextWatcher it is given alongside the platform's own list. That lets setInputType detach
 * them, change the input type, restore the typeface and reattach them in their original order.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class CustomTextField extends EditText
{
    /**
     * Mirrors, in registration order, the watchers added through addTextChangedListener.
     */
    private ArrayList<TextWatcher> _watchers = null;

    public CustomTextField(Context context)
    {
        super(context);

        // Created before the setInputType call below, because that override copies this list.
        _watchers = new ArrayList<TextWatcher>();

        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Styles.heightDefault1()));

        setBackgroundColor(Color.TRANSPARENT);
        setInputType(InputType.TYPE_CLASS_TEXT);
        setTextColor(Styles.colorTextDefault());
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(Styles.marginDefault(), 0, Styles.marginDefault(), 0);

        GradientDrawable gd = new GradientDrawable();
        // The drawable's one-dp grey stroke and default-colour fill replace the transparent
        // background set above.
        gd.setStroke(Styles.ConvertDPToPX(1), 0xffcccccc);
        gd.setColor(Styles.colorBackgroundDefault());

        setBackgroundDrawable(gd);
    }

    private void updateState()
    {
        if (isEnabled() == true)
            setTextColor(Styles.colorTextDefault());
        else
            setTextColor(Color.rgb(150, 150, 150));
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher)
    {
        super.addTextChangedListener(watcher);
        _watchers.add(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher)
    {
        super.removeTextChangedListener(watcher);
        _watchers.remove(watcher);
    }

    @Override
    public void setInputType(int inputType)
    {
        ArrayList<TextWatcher> watchers = new ArrayList<TextWatcher>(_watchers);

        // Iterate the copy, since removing a watcher also removes it from _watchers
        for (TextWatcher watcher : watchers)
        {
            removeTextChangedListener(watcher);
        }

        // The typeface is saved and put back around the type change, so a font set earlier
        // survives it.
        Typeface font = getTypeface();
        super.setInputType(inputType);
        setTypeface(font);

        // Re-adding through the override also puts each watcher back into _watchers, so the list
        // ends as it began.
        for (TextWatcher watcher : watchers)
            addTextChangedListener(watcher);
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        super.setEnabled(isEnabled);

        updateState();
    }
}

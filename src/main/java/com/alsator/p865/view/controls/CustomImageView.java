package com.alsator.p865.view.controls;

import android.content.Context;
import android.widget.ImageView;

/**
 * Image view for photos; the views that hold one set its frame and scale type.
 */
public class CustomImageView extends ImageView
{
    public CustomImageView(Context context)
    {
        super(context);
    }
}

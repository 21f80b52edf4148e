package com.peldeto.ixapp.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The application's own TextView, used by the call screen layouts in place of the framework one.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

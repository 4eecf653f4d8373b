package com.drabedor.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The SDK's TextView used in its screen layouts.
 */
public class DrabedorTextView extends TextView {

    public DrabedorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

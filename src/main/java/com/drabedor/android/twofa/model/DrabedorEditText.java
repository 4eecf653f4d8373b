package com.drabedor.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The SDK's EditText used in its screen layouts.
 */
public class DrabedorEditText extends EditText {

    public DrabedorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.drabedor.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The SDK's Button used in its screen layouts.
 */
public class DrabedorButton extends Button {

    public DrabedorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

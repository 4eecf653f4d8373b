package com.drabedor.android.twofa.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The SDK's ImageButton used in its screen layouts.
 */
public class DrabedorHintedImageButton extends ImageButton {

    public DrabedorHintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.norvelin.skysafari;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Check box declared in layouts; colour follows the app theme through Utility.colorize.
 */
public class SSCheckBox extends CheckBox {
    public SSCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

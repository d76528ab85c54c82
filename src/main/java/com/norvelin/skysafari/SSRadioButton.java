package com.norvelin.skysafari;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Radio button made in code or declared in layouts; callers colour it with Utility.colorize.
 */
public class SSRadioButton extends RadioButton {
    public SSRadioButton(Context context) {
        super(context);
    }

    public SSRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.norvelin.skysafari;

import android.content.Context;
import android.widget.RadioButton;

/**
 * Radio button made in code; callers colour it with Utility.colorize.
 */
public class SSRadioButton extends RadioButton {
    public SSRadioButton(Context context) {
        super(context);
    }
}

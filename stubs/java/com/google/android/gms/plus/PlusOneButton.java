/*
 * Stand-in for the +1 button of Google Play services (com.google.android.gms.plus.PlusOneButton),
 * which no registry serves. It is a plain view inflated from a layout; initialize does nothing,
 * as there is no +1 service.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlusOneButton extends View {

    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String url, int activityRequestCode) {
    }
}

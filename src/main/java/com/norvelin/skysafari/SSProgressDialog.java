package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog in the app's colours. With handleBack set, the Back key cancels it even while
 * the activity itself ignores Back (a cancellable download).
 */
public class SSProgressDialog extends ProgressDialog {
    boolean handleBack;

    public SSProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        Utility.colorizeDialog(this);
    }

    @Override
    public void onBackPressed() {
        if (handleBack)
            cancel();
        else
            super.onBackPressed();
    }
}

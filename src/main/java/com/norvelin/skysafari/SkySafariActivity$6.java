package com.norvelin.skysafari;

import android.content.DialogInterface;

class SkySafariActivity$6 implements DialogInterface.OnClickListener {

    final SkySafariActivity skySafariActivity;

    SkySafariActivity$6(final SkySafariActivity skySafariActivity) {
        this.skySafariActivity = skySafariActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichBtn) {
        // -1 is DialogInterface.BUTTON_POSITIVE; any other button does nothing here.
        if (whichBtn == -1) {
            skySafariActivity.migrateFiles();
        }
    }
}

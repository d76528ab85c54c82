package com.norvelin.skysafari;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

/**
 * Asks the Play licensing library whether this install is licensed. If it is, the activity's
 * post-license tasks run; if not, the user is told that the app is not licensed and they do not
 * run.
 */
public class LicenseChecker_LVL {
    // The app's public licensing key. None is held in this project, so no answer can be
    // verified against it.
    private static final String BASE64_PUBLIC_KEY = "";

    private LicenseChecker checker;

    public void checkLicense(final SkySafariActivity activity) {
        checker = new LicenseChecker(activity, new Policy(), BASE64_PUBLIC_KEY);
        // The library may answer on another thread; both answers continue on the UI thread.
        checker.checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.doPostLicenseTasks();
                    }
                });
            }

            @Override
            public void dontAllow(int reason) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showAlert(activity, activity.getString(R.string.license_not_licensed_title),
                                activity.getString(R.string.license_not_licensed_msg), null);
                    }
                });
            }
        });
    }

    public void onDestroy() {
        if (checker != null) {
            checker.onDestroy();
            checker = null;
        }
    }
}

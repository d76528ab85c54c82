/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry
 * serves: the checker that asks the store's licensing server about this install. No licensing
 * server is reachable here, so the server always refuses: the callback hears "don't allow".
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    // No connection to a licensing service is held, so there is nothing to release.
    public synchronized void onDestroy() {
    }
}

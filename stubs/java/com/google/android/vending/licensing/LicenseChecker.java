/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry
 * serves: the checker that asks the store's licensing server about this install. No licensing
 * server is reachable here, so the server always refuses: it answers NOT_LICENSED, the policy
 * decides from that answer, and the callback hears "don't allow".
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        int response = Policy.NOT_LICENSED;
        policy.processServerResponse(response);
        if (policy.allowAccess())
            callback.allow(response);
        else
            callback.dontAllow(response);
    }

    // No connection to a licensing service is held, so there is nothing to release.
    public synchronized void onDestroy() {
    }
}

/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry
 * serves: the callback through which a LicenseChecker gives its answer.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    // Access is allowed; reason is the server's response.
    void allow(int reason);

    // Access is refused; reason is the server's response, Policy.NOT_LICENSED.
    void dontAllow(int reason);
}

/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry
 * serves: the policy the app hands to the LicenseChecker, and the server's answer it refuses with.
 */
package com.google.android.vending.licensing;

public class Policy {

    public static final int NOT_LICENSED = 1;
}

/*
 * Stand-in for the Play licensing library (com.google.android.vending.licensing), which no registry
 * serves: the policy that turns the licensing server's response into allow or don't allow. It
 * allows access only after the server has answered LICENSED.
 */
package com.google.android.vending.licensing;

public class Policy {

    public static final int LICENSED = 0;
    public static final int NOT_LICENSED = 1;

    private int lastResponse = NOT_LICENSED;

    public void processServerResponse(int response) {
        lastResponse = response;
    }

    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}

/*
 * Stand-in for the OneSignal push library (com.onesignal.OneSignal), which no registry serves.
 * There is no push service here: the three calls the app makes do nothing.
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {

    public enum LOG_LEVEL {
        NONE, ERROR
    }

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
    }

    public static void initWithContext(Context context) {
    }

    public static void setAppId(String newAppId) {
    }
}

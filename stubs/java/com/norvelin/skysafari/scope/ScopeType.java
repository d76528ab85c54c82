package com.norvelin.skysafari.scope;

/**
 * Stand-in for the native sky engine's telescope driver types, stored in settings as "ScopeType".
 * The Meade types run from MEADE_LX200_CLASSIC to MEADE_LX90, and the encoder types from
 * TANGENT_BBOX to TAKAHASHI_SUPER_NAVIGATOR, as the app tests them by range.
 */
public class ScopeType {
    public static final int NO_TELESCOPE = 0;
    public static final int MEADE_LX200_CLASSIC = 1;
    public static final int MEADE_LX90 = 2;
    public static final int TANGENT_BBOX = 3;
    public static final int TAKAHASHI_SUPER_NAVIGATOR = 4;
    public static final int TAKAHASHI_TEMMA2 = 5;
    public static final int STELLARCAT_SERVOCAT = 6;
    public static final int SITECH_CONTROLLER = 7;
    public static final int ASTROPHYSICS_GTO = 8;
    public static final int CELESTRON_AUX = 9;
    public static final int CELESTRON_SKY_BOX = 10;
}

package com.norvelin.skysafari.scope;

/**
 * Stand-in for the native sky engine's record of the settings a Celestron mount keeps, read by
 * Telescope.loadCelestronUserSettings and written back by Telescope.storeCelestronUserSettings.
 */
public class UserSettings {
    public int telescopeModel;
    public int backlashAlt;
    public int backlashAzm;
    public int cevoChargePortMode;          // 0 auto, 1 on
    public float cevoMaxCurrent;            // amperes
    public int cevoMountlighting;
    public int cevoTrayLighting;
    public float fastSlewRate;
    public boolean fastSlewRateEnabled;
    public float fastSlewRateMax;
    public int guideRateRa;
    public int guideRateDec;
    public int raLimitMin;                  // degrees
    public int raLimitMax;
    public boolean raLimitsEnabled;
    public boolean reverseApproachDirectionAlt;
    public boolean reverseApproachDirectionAzm;
}

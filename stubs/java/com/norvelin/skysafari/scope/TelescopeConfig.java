package com.norvelin.skysafari.scope;

/**
 * Stand-in for the native sky engine's record of what a connected Celestron mount can do, filled
 * by Telescope.getTelescopeConfiguration.
 */
public class TelescopeConfig {
    public boolean telCanDoStarSenseB;
    public boolean telCanDoWedgeB;
    public boolean telHasCustomRate9B;
    public boolean telHasRaLimitsB;
    public boolean telHasSwitchesB;
    public boolean telIsCevoB;
    public boolean telIsGemB;
    public boolean telIsEqAlignB;
}

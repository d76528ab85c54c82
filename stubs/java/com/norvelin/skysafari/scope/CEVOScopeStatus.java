package com.norvelin.skysafari.scope;

/**
 * Stand-in for the native sky engine's battery status of a Celestron mount, filled by
 * Telescope.getCEVOTelescopeStatus.
 */
public class CEVOScopeStatus {
    public int batteryLevel;                // 0 low, 1 medium, 2 high
    public int batteryStatus;               // 0 discharging, 1 charging, 2 charged, 3 fault
    public float batteryVoltage;
}

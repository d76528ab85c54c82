package com.norvelin.skysafari;

/**
 * Pixel statistics of a camera image, filled by the plate solver (SkyChart.findSkyImageObjects).
 */
public class SkyImageStats {
    public double fMin, fMax, fMean, fStdDev, fMedian, fMode;
    public int[] nHistogram = new int[256];
}

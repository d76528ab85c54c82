package com.norvelin.skysafari;

/**
 * One row of the object info table filled by SkyChart.fillSkyObjectInfoStrings. A null label marks a
 * section header whose title is the value; jd is the event time of the row, or an infinity when the
 * row is no event.
 */
public class SkyObjectInfoString {
    public String label;
    public String value;
    public double jd = Double.POSITIVE_INFINITY;
}

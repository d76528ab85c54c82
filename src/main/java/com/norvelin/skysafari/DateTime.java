/*
 * Holds a calendar date and clock time and prints them as year-MM-DD, hh:mm:ss.
 */
package com.norvelin.skysafari;

public class DateTime {

    long year;
    short month;
    double day;		// Day of month.
    short hour;
    short minute;
    double second;

    /**
     * Zero-pads values below 10 to two digits, so 7 becomes '07'.
     */
    private String pad(int i) {
        if (i < 10) {
            return "0" + i;
        }
        return "" + i;
    }

    @Override
    public String toString() {
        // Day and second are truncated, so day 7.9 prints as '07'.
        return year + "-"+pad(month)+ "-"+pad((int)day)+ ", " + pad(hour) + ":" + pad(minute) + ":" + pad((int)second);
    }
}

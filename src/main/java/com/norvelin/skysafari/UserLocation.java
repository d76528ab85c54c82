package com.norvelin.skysafari;

/**
 * A named place on Earth, as LocationData hands out its cities and the location screens pass
 * picked places around. Sorted by name, as search results are shown.
 */
public class UserLocation implements Comparable<UserLocation> {
    public String locationName;
    public String group;            // country or region, e.g. "United States"
    public double latitude;         // degrees, north positive
    public double longitude;        // degrees, east positive
    public double altitude;         // metres
    public double timeZone;         // standard time, hours east of UTC

    public int compareTo(UserLocation other) {
        return locationName.compareToIgnoreCase(other.locationName);
    }
}

package com.norvelin.skysafari;

/**
 * Told which location the user picked from the location lists or the map.
 */
public interface LocationPickedListener {

    void locationPicked(UserLocation location);
}

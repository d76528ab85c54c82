package com.norvelin.skysafari;

import com.norvelin.skysafari.scparse.ObservingSite;

/**
 * Told which observing site the user picked in SettingsLocationsFragment.
 */
public interface ObservingSitePickedListener {

    void observingSitePicked(ObservingSite site);
}

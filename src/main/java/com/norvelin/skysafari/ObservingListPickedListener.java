package com.norvelin.skysafari;

import com.norvelin.skysafari.scparse.ObservingList;

/**
 * Told which observing list the user picked in ObservingListsFragment.
 */
public interface ObservingListPickedListener {

    void observingListPicked(ObservingList list);
}

package com.norvelin.skysafari.scparse;

/**
 * Receives the events of UserData: DATA_LOAD_STARTED/FINISHED, DATA_FETCH_*, and the per-class
 * DATA_UPDATED_FOR_ and DATA_UPDATE_COMPLETE_FOR_ keys.
 */
public interface UserDataListener {

    void handleDataEvent(String key);

}

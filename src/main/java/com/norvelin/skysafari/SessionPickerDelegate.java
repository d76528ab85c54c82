package com.norvelin.skysafari;

import com.norvelin.skysafari.scparse.ObservingSession;

/**
 * Told which observing session the user picked in ObservingSessionsFragment.
 */
public interface SessionPickerDelegate {

    void sessionPicked(ObservingSession session);
}

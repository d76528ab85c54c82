package com.norvelin.skysafari;

/**
 * Reloads a screen's data when the title bar's Refresh button is pressed.
 */
public interface Refresher {

    void refresh(boolean showActivity);
}

package com.norvelin.skysafari;

import android.app.Fragment;

/**
 * Receives the end of a StoreDataDownloader download; getFragment gives the screen that alerts
 * and strings are shown through.
 */
public interface StoreDownloadListener {

    void downloadFinished();

    Fragment getFragment();
}

package com.norvelin.skysafari;

/**
 * Called when ElementsDownloader has finished, whether or not the download succeeded.
 */
public interface ElementsDownloaderCallback {

    void elementsDownloadDone();
}

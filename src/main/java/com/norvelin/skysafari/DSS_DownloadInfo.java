package com.norvelin.skysafari;

/**
 * What DSSViewerFragment.getInfoForDSSDownload works out for one DSS image: the view size it is
 * given, and the field size in arc-minutes, URL and cache path it fills in.
 */
public class DSS_DownloadInfo {
    int displayWidth;
    int displayHeight;
    float imageWidth;
    float imageHeight;
    String objectName;
    String imagePath;
    String downloadUrl;
}

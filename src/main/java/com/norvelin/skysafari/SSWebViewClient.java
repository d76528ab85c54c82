package com.norvelin.skysafari;

import android.content.res.AssetFileDescriptor;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

/**
 * Web view client of every page of the app. It serves file:///skysafaridata/ URLs (help pages,
 * object descriptions, style sheets, images) from the data modules through SkySafariData; the
 * query and anchor of such a URL are not part of the file's path.
 */
public class SSWebViewClient extends WebViewClient {

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        if (url == null || !url.startsWith(SkySafariData.SKYSAFARIDATA_PREFIX))
            return null;
        String path = url.split("[?#]", 2)[0];
        AssetFileDescriptor fd = SkySafariData.getInstance().openFd(path);
        if (fd == null)
            return null;
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = extension.startsWith("htm") ? "text/html" : extension.equals("css") ? "text/css"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            return new WebResourceResponse(mimeType != null ? mimeType : "application/octet-stream", "UTF-8", fd.createInputStream());
        } catch (IOException e) {
            return null;
        }
    }
}

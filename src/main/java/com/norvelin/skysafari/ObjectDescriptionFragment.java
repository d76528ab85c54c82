/*
 * Shows an object's description page, from the URL in descriptionURL, in a WebView under a custom
 * title.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class ObjectDescriptionFragment extends CustomTitleFragment
{
    // URL of object description
    String descriptionURL;

    // View objects
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle	savedInstanceState)
    {
        mainView = inflater.inflate(R.layout.object_description, container, false);
        installCustomTitle(getString(R.string.objectdescription_title));

        webView = (WebView)mainView.findViewById(R.id.objectDescription_webView);
        // Link handling is delegated to ObjectDescriptionWebViewClient, built with the hosting
        // activity.
        webView.setWebViewClient(new ObjectDescriptionWebViewClient(getActivity()));
        webView.setBackgroundColor(0xff000000);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        // descriptionURL must be set by whoever creates this fragment before its view is created,
        // and it passes through Utility.localizedUrl before loading.
        webView.loadUrl(Utility.localizedUrl(descriptionURL));

        // Update the background color
        Utility.colorize(webView.getRootView(), true, false);

        return mainView;
    }
}

package com.norvelin.skysafari;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * One web page of a pager (object description and observing tips, quick-start pages), without a
 * title bar. Image links open in the image viewer as on the description screen.
 */
public class SSPagedWebViewFragment extends Fragment {
    String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.setWebViewClient(new ObjectDescriptionWebViewClient(getActivity()));
        webView.setBackgroundColor(getResources().getColor(R.color.default_background));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        if (url != null)
            webView.loadUrl(Utility.localizedUrl(url));
        Utility.colorize(webView, true, false);
        return webView;
    }
}

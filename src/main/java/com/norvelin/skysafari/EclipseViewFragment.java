/*
 * Shows a web app inside a WebView with JavaScript, DOM storage and geolocation turned on, and
 * keeps navigation within pages under HOME_URL while handing every other link to another app. Two
 * inner clients share the fragment's fields: the chrome client grants location only to the home
 * origin, and the view client hides the progress bar and routes links. onCreateView sets up the
 * WebView and starts a one-second timer that shows the progress bar. That timer is cancelled when
 * a page finishes. onKeyDown lets the Back key step back through the WebView's history.
 */
package com.norvelin.skysafari;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class EclipseViewFragment extends CustomTitleFragment
{
    /**
     * Used both as the URL prefix that keeps a link inside the WebView and as the origin test for
     * location requests.
     */
    private static String HOME_URL = "https://dev-eclipse-app.vendor.example/";
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Non-null only between onCreateView and the first finished page, so only the first load
     * cancels the timer and hides the progress bar.
     */
    Handler progressHandler;

    private class MyWebChromeClient extends WebChromeClient
    {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location only to the home page's own origin; the final false
            // means the grant is not remembered, so this runs again on the next request.
            callback.invoke(origin, origin != null && HOME_URL.startsWith(origin.endsWith("/") ? origin : origin + "/"), false);
        }


    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {

        }



        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressHandler!=null)
            {
                // Cancels the pending one-second show. If the page finished before then, the bar
                // never appears.
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler = null;
                progressBar.setVisibility(View.GONE);
            }

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
            // A link such as HOME_URL plus "about" returns false, so the WebView loads it itself.
            // Any other URL goes to an ACTION_VIEW intent.
            if (urlStr.startsWith(HOME_URL))
                return false;
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            try {
                startActivity(intent1);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link; ignore it.
            }
            // Returning true stops the WebView from loading the link, even when no app could open
            // it.
            return true;
        }
    };

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mainView = inflater.inflate(R.layout.eclipse, container, false);

        installCustomTitle(getString(R.string.eclipse2017_title));
        webView = mainView.findViewById(R.id.eclipse_webView);
        progressBar  = (ProgressBar)  mainView.findViewById(R.id.eclipse_progressBar);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(HOME_URL);
        // Tell the web app our app name by appending it to the user agent.
        String ua = webView.getSettings().getUserAgentString();
        // The title string is appended directly to the end of the default user agent, with no
        // separator added.
        ua += getString(R.string.eclipse2017_title);
        webView.getSettings().setUserAgentString(ua);
        Utility.colorize(mainView, true, false);


        // The progress bar is shown only when loading takes longer than 1000 ms, so fast loads
        // never flash it.
        progressHandler = new Handler();
        progressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
        }, 1000);


        return mainView;

    }

    /**
     * Returns true only when Back was used to step back in the WebView's history. Otherwise it
     * returns false so the caller handles the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
               return true;
            }
        }
        return false;
    }
}

/*
 * Runs a browser authorization flow inside a WebView and returns the resulting code to the caller.
 * The caller passes the authorization page and a redirect URL prefix as intent extras.
 * RedirectClient lets pages load until a URL starts with that prefix, then reads its code query
 * parameter, sets the result and finishes the activity. ProgressChromeClient shows a progress bar
 * while a page is under 100 percent loaded.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class OauthActivity extends Activity
{
    /**
     * The first two keys are read from the launching intent, and KEY_CODE carries the code back in
     * the result intent.
     */
    public final static String KEY_AUTH_URL = "AUTH_URL_KEY";
    public final static String KEY_REDIRECT_URL = "AUTH_REDIRECT_KEY";
    public final static String KEY_CODE = "CODE";

    private String redirectUrl;

    private ProgressBar mProgressBar;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth_activity);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mWebView = (WebView) findViewById(R.id.webview);
        String authUrl = getIntent().getStringExtra(KEY_AUTH_URL);
        redirectUrl = getIntent().getStringExtra(KEY_REDIRECT_URL);
        mWebView.setWebChromeClient(new ProgressChromeClient());
        mWebView.setWebViewClient(new RedirectClient());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUserAgentString("OauthActivity");
        mWebView.loadUrl(authUrl);
    }

    private class RedirectClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Returning false lets the WebView load ordinary pages itself.
            if (!url.startsWith(redirectUrl))
            {
                return false;
            }

            String code = parseCodeQuery(url);
            // A redirect without a usable code ends the activity as cancelled.
            if (code == null)
            {
                setResult(RESULT_CANCELED);
            }
            else
            {
                Intent data = new Intent();
                data.putExtra(KEY_CODE, code);
                setResult(RESULT_OK, data);
            }
            finish();
            return true;
        }
    }

    private String parseCodeQuery(String url)
    {
        // getQueryParameter returns null when code is absent, and calling toString on that throws,
        // which the catch turns into null.
        try {return Uri.parse(url).getQueryParameter("code").toString();} catch (Exception e) {return null;}
    }

    private class ProgressChromeClient extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            int visibility = mProgressBar.getVisibility();
            // The visibility checks avoid calling setVisibility again when the bar is already in
            // the right state.
            if (progress < 100 && visibility != View.VISIBLE)
            {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            else if (progress == 100 && visibility != View.GONE)
            {
                mProgressBar.setVisibility(View.GONE);
            }

        }
    }
}

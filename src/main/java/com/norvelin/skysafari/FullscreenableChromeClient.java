/*
 * Adds the page's full-screen view straight onto the window's decor view and hides the status and
 * navigation bars, then removes it and restores the bars when full screen ends; customView is
 * non-null exactly while one is shown.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Chrome client that lets a page's HTML5 video go full screen: the video view covers the
 * activity's window until the page or the user leaves full screen.
 */
public class FullscreenableChromeClient extends WebChromeClient {
    private final Activity activity;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public FullscreenableChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while one view is shown is refused by telling its callback at once that
        // it was hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null)
            return;
        FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
        decor.removeView(customView);
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Both fields go back to null so the next onShowCustomView is accepted; the callback is
        // told last, after the view is gone.
        customView = null;
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }
}

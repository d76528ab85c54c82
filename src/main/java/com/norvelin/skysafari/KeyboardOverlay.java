/*
 * Covers the on-screen keyboard area with a tinted popup along the bottom of the activity window.
 * The popup takes no touches. The keyboard height is the screen height minus the bottom of the
 * window's visible frame. checkPopupWindow shows or resizes the popup to that height when it is
 * positive. When it is zero or less, a hide is queued for 250 ms later. layoutChangedForActivity
 * checks at once and again at several delays up to 500 ms, because the visible frame can change
 * after a layout pass. destroy cancels all pending work.
 */
package com.norvelin.skysafari;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class KeyboardOverlay {

    private PopupWindow mPopupWindow;
    private View mRootLayout;
    /**
     * Set while a hide is queued, so repeated checks do not queue it twice. It is cleared when the
     * keyboard reappears, when the hide runs, or on destroy.
     */
    private boolean pendingHide;
    private Runnable hidePopupRunnable = new Runnable() {
        @Override
        public void run() {
            pendingHide = false;
            mPopupWindow.dismiss();
            SkySafariActivity.currentInstance.adjustNavButtonsForTheme();
        }
    };

    private Runnable checkPopupWindowRunnable = new Runnable() {
        @Override
        public void run() {
            checkPopupWindow();
        }
    };

    public KeyboardOverlay(Activity activity) {
        View image = new View(activity);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        image.setLayoutParams(layoutParams);
        image.setBackgroundColor(activity.getResources().getColor(R.color.keyboard_overlay));
        // Starts at height 0; showPopupWindow sets the real height. Being not touchable, the popup
        // lets touches go past it.
        mPopupWindow = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT, 0, false);
        mPopupWindow.setTouchable(false);

        // Find the view to add the PopupWindow to and the View to calculate from
        mRootLayout = activity.getWindow().getDecorView();
        pendingHide = false;
    }

    public void destroy() {
        // Both runnables are removed first, so a queued check cannot re-show the popup after it is
        // dismissed.
        mRootLayout.removeCallbacks(checkPopupWindowRunnable);
        mRootLayout.removeCallbacks(hidePopupRunnable);
        pendingHide = false;
        mPopupWindow.dismiss();
    }

    private int getScreenHeight() {
        WindowManager window = (WindowManager) mRootLayout.getContext().getSystemService(Context.WINDOW_SERVICE);

        Display display = window.getDefaultDisplay();

        // Device's screen dimension
        Point size = new Point();
        display.getSize(size);
        int deviceHeight = size.y;
        return deviceHeight;
    }

    private int getHeightDifference() {
        Rect r = new Rect();
        mRootLayout.getWindowVisibleDisplayFrame(r);

        // For example, a 2000 px screen whose visible frame ends at 1200 gives an 800 px keyboard.
        // With no keyboard, the frame reaches the bottom and the result is 0 or less.
        return getScreenHeight() - r.bottom;
    }

    void layoutChangedForActivity() {
        checkPopupWindow();

        // showPopupWindow removes every pending post of this runnable once it shows the popup at a
        // new height. An unchanged height leaves the later rechecks queued.
        mRootLayout.postDelayed(checkPopupWindowRunnable, 10);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 20);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 50);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 100);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 200);
        mRootLayout.postDelayed(checkPopupWindowRunnable, 500);
    }

    /** Shows the PopupWindow at the bottom of the rootLayout, unless it's already shown at this height */
    private void showPopupWindow(int keyboardHeight) {

        // An unchanged height returns early. A changed height dismisses the popup and shows it
        // again with the new height.
        if (mPopupWindow.isShowing()) {
            if(mPopupWindow.getHeight() == keyboardHeight){
                return;
            }
            // Dismiss and show again with new keyboard height because it was changed
            mPopupWindow.dismiss();
        }

        // A queued hide would dismiss the popup about to be shown, so it is cancelled first.
        mRootLayout.removeCallbacks(hidePopupRunnable);
        mRootLayout.removeCallbacks(checkPopupWindowRunnable);

        mPopupWindow.setHeight(keyboardHeight);

        mPopupWindow.showAtLocation(mRootLayout, Gravity.BOTTOM, 0, 0);
    }

    /** Checks the PopupWindow by comparing screen and prospective keyboard(visible frame)height */
    private void checkPopupWindow() {
        int differenceInPixels = getHeightDifference();
        // A positive gap cancels any queued hide, so a keyboard that reappears within 250 ms keeps
        // the popup up.
        if (differenceInPixels > 0)  {
            mRootLayout.removeCallbacks(hidePopupRunnable);
            pendingHide = false;
            showPopupWindow(differenceInPixels);
        } else if (mPopupWindow.isShowing() && !pendingHide) {
            pendingHide = true;
            mRootLayout.postDelayed(hidePopupRunnable, 250);
        }
    }
}

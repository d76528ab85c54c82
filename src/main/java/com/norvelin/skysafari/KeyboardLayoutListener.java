/*
 * Keeps a red overlay over the system keyboard while night vision is on. Each layout change reads
 * the default input method. If it is not this app's KeyboardService and the overlay preference is
 * on (default true), the overlay is created once and asked to recheck the keyboard height. If it
 * is the app's own keyboard, the overlay is torn down.
 */
package com.norvelin.skysafari;

import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

public class KeyboardLayoutListener implements View.OnLayoutChangeListener {

    private KeyboardOverlay keyboardOverlay;

    public void destroyKeyboardOverlay() {
        if (keyboardOverlay != null) {
            keyboardOverlay.destroy();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        String currentInputMethod = Settings.Secure.getString(SkySafariActivity.currentInstance.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

        // The setting names a package/class component. The text after the last slash is the class
        // name, which is compared with KeyboardService.NAME.
        currentInputMethod = currentInputMethod.substring(currentInputMethod.lastIndexOf("/") + 1);
        boolean onSkySafariKeyboard = KeyboardService.NAME.equals(currentInputMethod);

        if (SkySafariActivity.isNightVision() && !onSkySafariKeyboard){
            if (PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance).getBoolean(CommonActivity.SHOW_RED_KEYBOARD_OVERLAY, true)) {
                if (keyboardOverlay == null) {
                    keyboardOverlay = new KeyboardOverlay(SkySafariActivity.currentInstance);
                }
                if (keyboardOverlay != null) {
                    keyboardOverlay.layoutChangedForActivity();
                }
            }
        }
        else if (SkySafariActivity.isNightVision() && onSkySafariKeyboard) {
            if (keyboardOverlay != null) {
                keyboardOverlay.destroy();
            }
        }
    }
}

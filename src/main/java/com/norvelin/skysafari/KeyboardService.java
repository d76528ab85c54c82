/*
 * Input method that draws its own keys and sends the results to the focused editor.
 * onCreateInputView builds four key layouts, and mKeyboardSelected tracks which one is shown.
 * setKeyboard swaps the view's keyboard and padding to match. onKey turns special codes into
 * layout changes, deletions or Enter key events. Any other code is committed as a character,
 * upper-cased while caps is on. onPress turns key previews on for character keys, and onKey turns
 * them off again for control keys.
 */
package com.norvelin.skysafari;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Locale;

public class KeyboardService extends InputMethodService implements KeyboardView.OnKeyboardActionListener {

    /**
     * KeyboardLayoutListener compares this with the class part of the default input method setting
     * to tell whether this keyboard is the active one.
     */
    public static final String NAME = "com.norvelin.skysafari.KeyboardService";

    private KeyboardView mKeyboardView;
    private Keyboard mKeyboard;
    private Keyboard mKeyboardShift;
    private Keyboard mKeyboardSymbols;
    private Keyboard mKeyboardSymbolsTwo;

    /**
     * Taken from the default locale when the input view is created, not at each input start.
     */
    private String mCurrentLanguage;

    /**
     * Used by layouts other than the Korean ones and never reset on a layout switch, so commitText
     * keeps upper-casing letters until shift is pressed again.
     */
    private boolean isCaps = false;

    /**
     * Tags for the four layouts. setKeyboard and onKey only need them to be distinct.
     */
    private final int NORMAL_KEYBOARD = 100;
    private final int SYMBOL_KEYBOARD = 200;
    private final int SYMBOL_KEYBOARD_TWO = 300;
    private final int SHIFT_KEYBOARD = 400;

    private int mKeyboardSelected = NORMAL_KEYBOARD;

    @Override
    public void onPress(int primaryCode) {

        // Control keys never switch the preview on. Any other key switches it back on after onKey
        // has switched it off for a control key.
        switch (primaryCode){
            case Keyboard.KEYCODE_SHIFT:
            case Keyboard.KEYCODE_MODE_CHANGE:
            case Keyboard.KEYCODE_DELETE:
            case Keyboard.KEYCODE_DONE:
            case ' ':
            case -101: // symbol page toggle key
                break;
            default:
                if (!mKeyboardView.isPreviewEnabled())
                {
                    mKeyboardView.setPreviewEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {

            switch (primaryCode) {
                case Keyboard.KEYCODE_SHIFT:
                    mKeyboardView.setPreviewEnabled(false);
                    // For Korean, shift flips between the normal and the separate shifted layout.
                    // Other languages keep their layout and toggle its shifted state, which also
                    // drives upper-casing in commitText.
                    if(mCurrentLanguage.equals("ko")){
                        mKeyboardSelected = mKeyboardSelected == NORMAL_KEYBOARD ? SHIFT_KEYBOARD : NORMAL_KEYBOARD;
                        setKeyboard();
                    }
                    else {
                        isCaps = !isCaps;
                        mKeyboardView.getKeyboard().setShifted(isCaps);
                        mKeyboardView.invalidateAllKeys();
                    }
                    break;
                case Keyboard.KEYCODE_DELETE:
                    mKeyboardView.setPreviewEnabled(false);
                    // With a selection, committing empty text replaces it. Otherwise one character
                    // before the cursor is removed.
                    CharSequence selectedText = inputConnection.getSelectedText(0);
                    if (TextUtils.isEmpty(selectedText)){
                        inputConnection.deleteSurroundingText(1, 0);
                    }
                    else {
                        inputConnection.commitText("", 1);
                    }
                    break;
                case -101: // switch between the two symbol pages
                    mKeyboardView.setPreviewEnabled(false);
                    // From a letter layout this key changes nothing.
                    if(mKeyboardSelected == SYMBOL_KEYBOARD){
                        mKeyboardSelected = SYMBOL_KEYBOARD_TWO;
                        setKeyboard();
                    }
                    else if(mKeyboardSelected == SYMBOL_KEYBOARD_TWO){
                        mKeyboardSelected = SYMBOL_KEYBOARD;
                        setKeyboard();
                    }
                    break;
                case ' ':
                    mKeyboardView.setPreviewEnabled(false);
                    commitText(primaryCode, inputConnection);
                    break;

                case Keyboard.KEYCODE_DONE:
                    mKeyboardView.setPreviewEnabled(false);
                    // Enter is sent as an ACTION_DOWN event followed by a matching ACTION_UP.
                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                    inputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
                    break;
                // Toggles between the letter and symbol families. Leaving the symbols always lands
                // on the normal layout, even if the shifted Korean layout was showing before.
                case Keyboard.KEYCODE_MODE_CHANGE:
                    mKeyboardView.setPreviewEnabled(false);
                    if(mKeyboardSelected == NORMAL_KEYBOARD || mKeyboardSelected == SHIFT_KEYBOARD){
                        mKeyboardSelected = SYMBOL_KEYBOARD;
                        setKeyboard();
                    }
                    else if(mKeyboardSelected == SYMBOL_KEYBOARD || mKeyboardSelected == SYMBOL_KEYBOARD_TWO){
                        mKeyboardSelected = NORMAL_KEYBOARD;
                        setKeyboard();
                    }
                    break;

                default:
                    // Any code not handled above is committed as the character with that code.
                    commitText(primaryCode, inputConnection);
            }
        }
    }

    private void commitText(int primaryCode, InputConnection inputConnection) {
        // The int code is narrowed to one UTF-16 char, so 97 becomes 'a', or 'A' while caps is on.
        char code = (char) primaryCode;
        if(Character.isLetter(code) && isCaps) {
            code = Character.toUpperCase(code);
        }
        inputConnection.commitText(String.valueOf(code), 1);
    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    @Override
    public View onCreateCandidatesView() {
        return super.onCreateCandidatesView();
    }

    @Override
    public View onCreateInputView() {

        mCurrentLanguage = Locale.getDefault().getLanguage();

        // A new view and fresh layouts are built each time the system asks for the input view, and
        // the normal layout is shown first.
        mKeyboardView = (KeyboardView) getLayoutInflater().inflate(R.layout.keyboard_keyboard, null);
        mKeyboard = new Keyboard(this, R.xml.keys_layout);
        mKeyboardShift = new Keyboard(this, R.xml.keys_layout_shift);
        mKeyboardSymbols = new Keyboard(this, R.xml.keys_symbols_layout);
        mKeyboardSymbolsTwo = new Keyboard(this, R.xml.keys_symbols_two_layout);

        mKeyboardView.setKeyboard(mKeyboard);
        mKeyboardView.setOnKeyboardActionListener(this);
        return mKeyboardView;
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        // The navigation bar and key background follow the night-vision state at each input start.
        // Below API 21 neither is changed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (SkySafariActivity.isNightVision()) {
                getWindow().getWindow().setNavigationBarColor(getResources().getColor(R.color.keyboard_background_night));
                mKeyboardView.setBackgroundColor(getResources().getColor(R.color.key_background_night));
            } else {
                getWindow().getWindow().setNavigationBarColor(getResources().getColor(R.color.keyboard_background));
                mKeyboardView.setBackgroundColor(getResources().getColor(R.color.key_background));
            }
        }

        super.onStartInputView(info, restarting);
    }
    /**
     * The shifted and second symbol layouts get 10 px of top padding only. The normal and first
     * symbol layouts get 10 px top and bottom. An unknown tag leaves the view as it is.
     */
    private void setKeyboard() {
        switch (mKeyboardSelected){
            case NORMAL_KEYBOARD:
                mKeyboardView.setKeyboard(mKeyboard);
                mKeyboardView.setPadding(0,10,0,10);
                break;
            case SHIFT_KEYBOARD:
                mKeyboardView.setKeyboard(mKeyboardShift);
                mKeyboardView.setPadding(0,10,0,0);
                break;
            case SYMBOL_KEYBOARD:
                mKeyboardView.setKeyboard(mKeyboardSymbols);
                mKeyboardView.setPadding(0,10,0,10);
                break;
            case SYMBOL_KEYBOARD_TWO:
                mKeyboardView.setKeyboard(mKeyboardSymbolsTwo);
                mKeyboardView.setPadding(0,10,0,0);
                break;
        }
    }

}

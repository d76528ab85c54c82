/*
 * Robolectric tests of the app's own keyboard service and of the night-vision overlay for system
 * keyboards. startKeyboard wires a new service to an EditText in the order the system uses. type
 * then feeds key codes through the press, key and release callbacks. firstKey reads the first
 * key's label to tell which layout is showing. The tests cover typing a search in night vision,
 * deleting a selection and shifting in Korean, and when the red overlay appears.
 */
package com.norvelin.skysafari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

/** The app's own keyboard, and the red overlay over a system keyboard in night vision. */
public class KeyboardTest extends AppTestCase {

    /**
     * Set by startKeyboard; used by type and firstKey, so startKeyboard must run first.
     */
    private KeyboardService keyboard;
    private KeyboardView keyboardView;

    /** Chosen as the keyboard for field: the system starts the input and shows the service's view. */
    private void startKeyboard(EditText field) {
        // buildService().create() runs the service's onCreate. The input connection comes from the
        // field, so keys edit that field.
        keyboard = Robolectric.buildService(KeyboardService.class).create().get();
        EditorInfo info = new EditorInfo();
        ((InputMethodService.InputMethodImpl) keyboard.onCreateInputMethodInterface())
                .startInput(field.onCreateInputConnection(info), info);
        keyboardView = (KeyboardView) keyboard.onCreateInputView();
        keyboard.setInputView(keyboardView);
        keyboard.onStartInputView(info, false);
    }

    /** Taps keys as the keyboard view reports them. */
    private void type(int... codes) {
        // Each code gets press, key and release with itself as the sole code. idle then runs
        // posted work before the next key.
        for (int code : codes) {
            keyboard.onPress(code);
            keyboard.onKey(code, new int[] {code});
            keyboard.onRelease(code);
            idle();
        }
    }

    private String firstKey() {
        return keyboardView.getKeyboard().getKeys().get(0).label.toString();
    }

    @Test
    public void typesASearchInNightVision() throws Exception {
        startApp();
        // Dismisses the dialog shown at start through its positive button before the toolbar is
        // used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.windowFocusChanged(true);
        activity.findViewById(R.id.toolbar_nightvision).performClick();
        activity.findViewById(R.id.toolbar_search).performClick();
        idle();
        EditText field = activity.findViewById(R.id.search_searchTF);
        field.requestFocus();
        startKeyboard(field);
        // In night vision the keyboard takes the night key background.
        assertEquals(activity.getColor(R.color.key_background_night),
                ((ColorDrawable) keyboardView.getBackground()).getColor());

        // Shift and 'm' give "M", and the delete removes the 'x'. Mode change then shows the
        // layout whose first key is "1".
        type(Keyboard.KEYCODE_SHIFT, 'm', Keyboard.KEYCODE_SHIFT, 'x', Keyboard.KEYCODE_DELETE,
                Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals("1", firstKey());
        // Code -101 pages to a further symbol layout starting with "~". A second -101 returns to
        // "1", where '4' and '2' complete "M42".
        type(-101);
        assertEquals("~", firstKey());
        type(-101, '4', '2');
        assertEquals("1", firstKey());
        type(Keyboard.KEYCODE_MODE_CHANGE);
        assertEquals("q", firstKey());
        assertEquals("M42", field.getText().toString());

        // Done runs the search, leaving the object's info screen in the main content.
        type(Keyboard.KEYCODE_DONE);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.mainContentView) instanceof ObjectInfoFragment);
    }

    @Test
    public void deletesTheSelectionAndShiftsToItsOwnLayoutInKorean() {
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally, so later tests are unaffected.
        Locale.setDefault(Locale.KOREAN);
        try {
            EditText field = new EditText(RuntimeEnvironment.getApplication());
            field.setText("abc");
            // Selecting "bc" of "abc" makes the delete remove the selection, leaving "a".
            field.setSelection(1, 3);
            startKeyboard(field);
            assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.key_background),
                    ((ColorDrawable) keyboardView.getBackground()).getColor());
            type(Keyboard.KEYCODE_DELETE);
            assertEquals("a", field.getText().toString());

            type(Keyboard.KEYCODE_SHIFT);
            // In this locale shift shows a layout whose first key is "Q".
            assertEquals("Q", firstKey());
            type('Q', Keyboard.KEYCODE_SHIFT, 'q', Keyboard.KEYCODE_SHIFT, Keyboard.KEYCODE_MODE_CHANGE);
            assertEquals("1", firstKey());
            type(Keyboard.KEYCODE_MODE_CHANGE);
            assertEquals("q", firstKey());
            assertEquals("aQq", field.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void redOverlayOnlyOverASystemKeyboardInNightVision() throws Exception {
        startApp();
        activity.findViewById(R.id.toolbar_nightvision).performClick();
        // The secure setting that names the chosen input method.
        String chosen = Settings.Secure.DEFAULT_INPUT_METHOD;

        Settings.Secure.putString(activity.getContentResolver(), chosen,
                activity.getPackageName() + "/" + KeyboardService.NAME);
        // A relayout followed by idle gives the keyboard layout listener its chance to add or drop
        // the overlay.
        activity.mainContentView.requestLayout();
        idle();
        // The overlay is read by its field name, so renaming that field breaks this check.
        assertNull(ReflectionHelpers.getField(activity.keyboardLayoutListener, "keyboardOverlay"));

        Settings.Secure.putString(activity.getContentResolver(), chosen, StartApp.SYSTEM_KEYBOARD);
        prefs().edit()
                .putBoolean(CommonActivity.SHOW_RED_KEYBOARD_OVERLAY, false).commit();
        activity.mainContentView.requestLayout();
        idle();
        assertNull(ReflectionHelpers.getField(activity.keyboardLayoutListener, "keyboardOverlay"));

        prefs().edit()
                .remove(CommonActivity.SHOW_RED_KEYBOARD_OVERLAY).commit();
        activity.mainContentView.requestLayout();
        idle();
        assertNotNull(ReflectionHelpers.getField(activity.keyboardLayoutListener, "keyboardOverlay"));
    }
}

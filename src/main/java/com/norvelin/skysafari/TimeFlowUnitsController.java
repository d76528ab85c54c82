/*
 * Builds, once in the constructor, a vertical layout of rows holding three buttons each: first the
 * unit buttons in UNIT_INDEXES order, tagged with their Integer index, then in some editions a
 * keypad tagged with Character keys. Unit taps pass the index to the activity and re-highlight the
 * button matching the index now stored in settings; key taps pass the character on.
 * showTimeFlowUnitsView attaches the layout to a parent and places it once it has been measured,
 * and hideTimeFlowUnitsView detaches it again.
 */
package com.norvelin.skysafari;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.text.DecimalFormatSymbols;

/**
 * Pop-up picker of the time-flow step, shown over the chart above the time-flow panel. A unit
 * button reports its index to the activity's timeFlowUnitsChanged (0 years ... 12 saros, 100 real
 * time, as in updateTimeFlowUnitsBtn). Editions whose multiplier can change also get a keypad
 * that edits the multiplier through timeFlowCharacterPressed.
 */
public class TimeFlowUnitsController {
    /**
     * Button order, real time first; the 14 entries fill rows of three as 3, 3, 3, 3 and 2.
     */
    private static final int[] UNIT_INDEXES = { 100, 5, 4, 3, 2, 6, 1, 7, 8, 0, 9, 10, 11, 12 };
    /** Plural unit labels by index 0 to 12. */
    private static final int[] UNIT_LABELS = {
            R.string.generic_years, R.string.generic_months, R.string.generic_days, R.string.generic_hours,
            R.string.generic_minutes, R.string.generic_seconds, R.string.generic_siderealdays,
            R.string.generic_siderealmonths, R.string.generic_synodicmonths, R.string.generic_lunaryyears,
            R.string.generic_julianyears, R.string.generic_siderealyears, R.string.generic_saroses };
    /**
     * The keypad loop restarts its counter at 0, so the keypad always begins on a new row below
     * the units.
     */
    private static final int COLUMNS = 3;

    private final SkySafariActivity skySafari;
    private final LinearLayout timeFlowUnitsView;
    /**
     * Only unit buttons are kept, since only they show a selection.
     */
    private final Button[] unitButtons = new Button[UNIT_INDEXES.length];

    public TimeFlowUnitsController(SkySafariActivity skySafari) {
        this.skySafari = skySafari;
        timeFlowUnitsView = new LinearLayout(skySafari);
        timeFlowUnitsView.setOrientation(LinearLayout.VERTICAL);
        timeFlowUnitsView.setBackgroundResource(R.drawable.dialog_background);

        View.OnClickListener unitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeFlowUnitsController.this.skySafari.timeFlowUnitsChanged((Integer) v.getTag());
                updateSelection();
            }
        };
        LinearLayout row = null;
        for (int i = 0; i < UNIT_INDEXES.length; i++) {
            if (i % COLUMNS == 0)
                row = addRow();
            int index = UNIT_INDEXES[i];
            // The real-time label is the real-time format with an empty argument, trimmed.
            String label = index == 100
                    ? String.format(skySafari.getString(R.string.skysafari_realtimeformat), "").trim()
                    : unitLabelForTimeFlowIndex(index);
            unitButtons[i] = addButton(row, label, index, unitListener);
        }

        // The multiplier stays 1 in these editions, so they get no keypad.
        if (!(CommonActivity.SKY_SAFARI_LITE || CommonActivity.SKY_WEEK || CommonActivity.SKY_PORTAL)) {
            View.OnClickListener keyListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimeFlowUnitsController.this.skySafari.timeFlowCharacterPressed((Character) v.getTag());
                }
            };
            // Taken from the default locale, so the key sends "." or "," as the user's number
            // format expects.
            char separator = new DecimalFormatSymbols().getDecimalSeparator();
            // Twelve keys make four rows: 123, 456, 789, then separator, 0 and backspace, shown as
            // the erase symbol.
            String keys = "123456789" + separator + "0\b";
            for (int i = 0; i < keys.length(); i++) {
                if (i % COLUMNS == 0)
                    row = addRow();
                char key = keys.charAt(i);
                addButton(row, key == '\b' ? "\u232B" : String.valueOf(key), key, keyListener);
            }
        }
        updateSelection();
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(skySafari);
        row.setOrientation(LinearLayout.HORIZONTAL);
        timeFlowUnitsView.addView(row);
        return row;
    }

    private Button addButton(LinearLayout row, String label, Object tag, View.OnClickListener listener) {
        Button button = new Button(skySafari);
        button.setText(label);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        // Width 0 with weight 1 gives every button in a row an equal share, so the two buttons of
        // the last unit row are each half its width.
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        return button;
    }

    private void updateSelection() {
        int current = skySafari.settings.getTimeFlowIndex();
        // The keypad buttons are not in unitButtons, so they are never marked selected.
        for (Button button : unitButtons)
            button.setSelected((Integer) button.getTag() == current);
    }

    public View getTimeFlowUnitsView() {
        return timeFlowUnitsView;
    }

    /** Adds the picker to parent and places it above the right end of the time-flow panel. */
    public void showTimeFlowUnitsView(ViewGroup parent) {
        timeFlowUnitsView.setVisibility(View.VISIBLE);
        // The layout must have no parent here; hideTimeFlowUnitsView detaches it, so show and hide
        // calls need to alternate.
        parent.addView(timeFlowUnitsView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Utility.colorize(timeFlowUnitsView, true, true);
        // Posted so it runs after layout, when the picker's width and height are measured rather
        // than 0.
        timeFlowUnitsView.post(new Runnable() {
            @Override
            public void run() {
                View panel = skySafari.timeFlowView;
                // Right edges line up: a panel at x 100 with width 400 and a picker 300 wide gives
                // x 200; a picker wider than that sum is clamped to 0.
                timeFlowUnitsView.setX(Math.max(0, panel.getX() + panel.getWidth() - timeFlowUnitsView.getWidth()));
                // Sits just above the panel: panel y 800 and picker height 500 give y 300, clamped
                // to 0 when the picker is taller than the space above.
                timeFlowUnitsView.setY(Math.max(0, panel.getY() - timeFlowUnitsView.getHeight()));
            }
        });
    }

    public void hideTimeFlowUnitsView() {
        timeFlowUnitsView.setVisibility(View.GONE);
        // The parent is null if the picker was never shown or is already hidden.
        ViewGroup parent = (ViewGroup) timeFlowUnitsView.getParent();
        if (parent != null)
            parent.removeView(timeFlowUnitsView);
    }

    /** Plural label of a time-flow unit index (0 to 12), "" for any other index. */
    public static String unitLabelForTimeFlowIndex(int index) {
        if (index < 0 || index >= UNIT_LABELS.length)
            return "";
        // Reads strings through the main activity, so it needs that activity to exist.
        return SkySafariActivity.currentInstance.getString(UNIT_LABELS[index]);
    }
}

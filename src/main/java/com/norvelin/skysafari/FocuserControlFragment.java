/*
 * Shows the focuser motor position with its minimum and maximum in one text line under a title
 * bar, read from the activity's settings each time refresh runs.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The telescope focuser: its position within its limits, refreshed after each focuser poll
 * while the screen is open.
 */
public class FocuserControlFragment extends CustomTitleFragment {
    private TextView positionLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout layout = FragmentLayout.withTitleBar(inflater);
        mainView = layout;
        installCustomTitle(getString(R.string.focuser_title));
        positionLabel = new TextView(getActivity());
        positionLabel.setTextSize(18.0f);
        layout.addView(positionLabel);
        refresh();
        Utility.colorize(mainView, true, false);
        return mainView;
    }

    public void refresh() {
        // refresh is public and can run before onCreateView has built the label; until then it
        // does nothing.
        if (positionLabel == null)
            return;
        Settings settings = SkySafariActivity.currentInstance.settings;
        positionLabel.setText(String.format(getString(R.string.focuser_position), settings.getScopeFocusMotorPosition(),
                settings.getScopeFocusMotorPositionMin(), settings.getScopeFocusMotorPositionMax()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only if it still points to this instance, so a newer focuser
        // screen registered there is left in place.
        if (SkySafariActivity.focuserControlFragment == this)
            SkySafariActivity.focuserControlFragment = null;
    }
}

package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The observing planner, a screen of other editions: it shows the planner's help page.
 */
public class PlannerFragment extends WebViewFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.help_planner);
        url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Planner Help.html" + Utility.getCSSFileString();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

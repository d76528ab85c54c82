package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The selected object's graph, a screen of other editions: it shows the graph's help
 * page.
 */
public class GraphFragment extends WebViewFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        title = getString(R.string.help_graph);
        url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/Graph.html" + Utility.getCSSFileString();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

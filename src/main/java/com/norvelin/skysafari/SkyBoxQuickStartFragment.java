/*
 * Shows a swipeable quick-start guide: the view pager's adapter creates one web view fragment per
 * page, each loading a numbered help HTML file. When inStartupMode is set, destroying the fragment
 * hands control to the activity's post-download SkyBox tasks.
 */
package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SkyBoxQuickStartFragment extends CustomTitleFragment {
    private ViewPager viewPager;
    private static final int NUM_PAGES = 12;
    private static final String TAG = "SkyBoxQuickStartFrag";
    /**
     * The caller sets this before the fragment is shown; when it is true, onDestroy runs the
     * activity's post-download SkyBox steps.
     */
    public boolean inStartupMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.skybox_quickstart, container, false);
        installCustomTitle(getString(R.string.SkyBoxQuickStartFragmentTitle));

        // The child fragment manager makes the page fragments belong to this fragment.
        SkyBoxQuickStartAdapter adapter = new SkyBoxQuickStartAdapter(getChildFragmentManager());
        viewPager = (ViewPager) mainView.findViewById(R.id.skyboxQuickStart_viewPager);
        viewPager.setAdapter(adapter);

        Utility.colorize(mainView, true, false);
        return mainView;
    } // end of public View onCreateView(LayoutInflater inflater, ViewGroup container,
    // Bundle savedInstanceState)

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (inStartupMode) {
            SkySafariActivity.currentInstance.doPostDownloadSkyBoxTasks();
        }
    }

    /* A simple pager adapter that represents NUM_PAGES SkyBoxQuickStart Fragment objects, in
       sequence. */
    private static class SkyBoxQuickStartAdapter extends FragmentStatePagerAdapter {
        public SkyBoxQuickStartAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position is 0-based, so page 0 loads QuickStart0.html and the last page loads
            // QuickStart11.html, each with the CSS string from Utility appended.
            String url = SkySafariData.SKYSAFARIDATA_PREFIX + "Help/EN/QuickStart" + position + ".html";
            url += Utility.getCSSFileString();
            SSPagedWebViewFragment f = new SSPagedWebViewFragment();
            f.url = url;
            return f;
        }

        @Override
        public int getCount() {
            // The count is fixed; adding a help page means raising NUM_PAGES and supplying the
            // matching numbered file.
            return NUM_PAGES;
        }
    }
} // end of public class SkyBoxQuickStartFragment extends CustomTitleFragment

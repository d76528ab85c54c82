/*
 * Fragment base for a title bar built into the fragment's own layout. installCustomTitle needs
 * mainView already inflated; it sets the title text, binds the edit, help, refresh and Done
 * buttons and routes their clicks. Done pops the fragment, help opens a page in a web view
 * fragment, and refresh calls the refresher. onActivityCreated then shows help and refresh only
 * when helpFilename or refresher were set, and it hides Done for a popped-out fragment.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CustomTitleFragment extends CommonFragment {

    /**
     * Defaults to true; a subclass that sets it false skips all title setup and leaves the button
     * fields null.
     */
    boolean titled = true;
    ToggleButton editBtn;
    ImageButton doneBtn;
    ImageButton helpBtn;
    ImageButton refreshBtn;
    /**
     * Help page name, optionally with an anchor after '#'; it must be set before onActivityCreated
     * for the help button to appear.
     */
    String helpFilename;
    /**
     * Receives refresh(true) from the refresh button; it must be set before onActivityCreated for
     * the button to appear.
     */
    Refresher refresher;

    void installCustomTitle(String title) {
        if (titled) {
            if (CommonActivity.FOR_CHROME) {
                TextView titleTv = (TextView)mainView.findViewById(R.id.doneTitleBar_title);
                float sz = titleTv.getTextSize();
                // Enlarges the title font by a fifth, so 20 px becomes 24 px; the size is set back
                // in pixels because getTextSize returns pixels.
                sz *= 1.2f;
                titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sz);
            }

            setTitle(title);

            editBtn = (ToggleButton)mainView.findViewById(R.id.doneTitleBar_editButton);
            helpBtn = (ImageButton)mainView.findViewById(R.id.doneTitleBar_helpButton);
            refreshBtn = (ImageButton)mainView.findViewById(R.id.doneTitleBar_refreshButton);

            doneBtn = (ImageButton)mainView.findViewById(R.id.doneTitleBar_doneButton);

            Utility.colorize(doneBtn, true, false);

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == doneBtn) {
                        // A null name hands the choice of how far to pop to CommonFragment.
                        popToFragmentNamed(null);
                    } else if (v == helpBtn) {
                        if (helpFilename != null) {
                            String fname =  helpFilename;
                            String anchor = "";
                            // Splits off the anchor at the last '#', so 'stars.html#colors' gives
                            // fname 'stars.html' and anchor '#colors'; this places the
                            // getCSSFileString text before the anchor in the URL.
                            int pos = helpFilename.lastIndexOf("#");
                            if (pos >= 0) {
                                anchor = helpFilename.substring(pos);
                                fname = helpFilename.substring(0, pos);
                            }

                            String urlStr = String.format("%sHelp/EN/%s%s", SkySafariData.SKYSAFARIDATA_PREFIX, fname, Utility.getCSSFileString()+anchor);
                            WebViewFragment webViewer = new WebViewFragment();
                            webViewer.url = urlStr;
                            // The title is the full help name minus '.html', so
                            // 'stars.html#colors' shows as 'stars#colors'.
                            webViewer.title = helpFilename.replace(".html", "");
                            CommonFragment.addFragment(webViewer, R.id.mainContentView);
                        }
                    } else if (v == refreshBtn) {
                        if (refresher != null) {
                            refresher.refresh(true);
                        }
                    }
                }
            };

            doneBtn.setOnClickListener(listener);
            helpBtn.setOnClickListener(listener);
            refreshBtn.setOnClickListener(listener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // if this fragment was popped out, hide the Done button
        if (popOutButton != null) {
            // doneBtn is bound by installCustomTitle, which subclasses must call while creating
            // the view, before this callback runs.
            doneBtn.setVisibility(View.GONE);
        }
        if (helpFilename != null) {
            helpBtn.setVisibility(View.VISIBLE);
        }
        if (refresher != null) {
            refreshBtn.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void setTitle(String title) {
        TextView titleTv = (TextView)mainView.findViewById(R.id.doneTitleBar_title);
        // The guard lets layouts without a title view call this with no effect.
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

    /** Returns custom title bar edit button. */
    public ToggleButton getEditButton() {
        return editBtn;
    }
}

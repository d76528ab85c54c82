/*
 * Activity base that gives each screen a custom title bar. onCreate requests the custom-title
 * window feature, and both setContentView overloads then install the bar layout, copy the activity
 * title into it, color it for night vision and keep the Done and edit buttons. Subclasses reach
 * the edit toggle through getEditButton.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public class CustomTitleActivity extends CommonActivity {

    /**
     * Result of the feature request; when it is false the bar is never installed and doneBtn and
     * editBtn stay null.
     */
    boolean titled;
    ImageButton doneBtn;
    ToggleButton editBtn;

    @Override
    public void onCreate(Bundle savedInstanceStace) {
        super.onCreate(savedInstanceStace);
        // Android accepts this request only before content is set, which is why it happens here
        // and not in installCustomTitle.
        titled = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called from setContentView because a custom title layout set through setFeatureInt takes
     * effect only after the content view exists.
     */
    void installCustomTitle() {
        if (titled) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.done_titlebar);

            TextView title = (TextView)findViewById(R.id.doneTitleBar_title);
            title.setText(getTitle());
            title.setTextColor(0xffbbbbbb);

            doneBtn = (ImageButton)findViewById(R.id.doneTitleBar_doneButton);
            editBtn = (ToggleButton)findViewById(R.id.doneTitleBar_editButton);

            Utility.colorize(doneBtn, false, true);

            ViewGroup parent = (ViewGroup)title.getParent();
            // Night vision uses a dark red background; otherwise the bar is dark gray.
            if (SkySafariActivity.isNightVision()) {
                parent.setBackgroundColor(0xff441111);
            } else {
                parent.setBackgroundColor(0xff303030);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the Done button takes no action here
                }
            };
            doneBtn.setOnClickListener(listener);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Installing after super.setContentView keeps the required order: feature requested in
        // onCreate, then content set, then title layout applied.
        installCustomTitle();
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        installCustomTitle();
    }

    /** Returns custom title bar edit button. */
    public ToggleButton getEditButton() {
        return editBtn;
    }
}

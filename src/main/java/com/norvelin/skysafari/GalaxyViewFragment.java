package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * The Milky Way seen face on (above) and edge on (below), with the Sun and the selected object,
 * or the highlighted list, placed in it. Both views share pan and zoom; the title shows the width
 * of the field. Check boxes label the spiral arms and the constellation sectors; buttons centre
 * the views on the Sun or on the selected object.
 */
public class GalaxyViewFragment extends CustomTitleFragment implements View.OnClickListener {
    /** Initial field width in light years: the whole galaxy. */
    private static final float GALAXY_FIELD_WIDTH = 140000.0f;

    boolean showHighlightedList;
    boolean showSectors;
    boolean labelArms = true;

    private GalaxyView faceOnView, edgeOnView;
    private CheckBox armsCB, sectorsCB;
    private Button sunBtn, centerBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout layout = FragmentLayout.withTitleBar(inflater);
        mainView = layout;
        helpFilename = "GalaxyView.html";
        installCustomTitle(getString(R.string.galaxyview_title));

        faceOnView = new GalaxyView(getActivity());
        edgeOnView = new GalaxyView(getActivity());
        faceOnView.setOrientation(GalaxyView.FACE_ON);
        edgeOnView.setOrientation(GalaxyView.EDGE_ON);
        for (GalaxyView view : new GalaxyView[] { faceOnView, edgeOnView }) {
            view.galaxyViewFragment = this;
            view.showHighlightedList = showHighlightedList;
            view.fieldWidth = GALAXY_FIELD_WIDTH;
            view.centerOnSun();
        }
        faceOnView.otherView = edgeOnView;
        edgeOnView.otherView = faceOnView;
        layout.addView(faceOnView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 3.0f));
        layout.addView(edgeOnView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        LinearLayout controls = new LinearLayout(getActivity());
        armsCB = addControl(controls, new CheckBox(getActivity()), R.string.galaxyView_labelArms);
        sectorsCB = addControl(controls, new CheckBox(getActivity()), R.string.galaxyView_showSectors);
        sunBtn = addControl(controls, new Button(getActivity()), R.string.generic_sun);
        centerBtn = addControl(controls, new Button(getActivity()), R.string.generic_center);
        armsCB.setChecked(labelArms);
        sectorsCB.setChecked(showSectors);
        layout.addView(controls);

        fovChanged();
        Utility.colorize(mainView, true, false);
        return mainView;
    }

    private <T extends Button> T addControl(LinearLayout controls, T control, int textID) {
        control.setText(textID);
        control.setOnClickListener(this);
        controls.addView(control, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        return control;
    }

    @Override
    public void onClick(View v) {
        if (v == armsCB) {
            labelArms = armsCB.isChecked();
        } else if (v == sectorsCB) {
            showSectors = sectorsCB.isChecked();
        } else if (v == sunBtn) {
            faceOnView.centerOnSun();
            edgeOnView.centerOnSun();
        } else if (v == centerBtn) {
            faceOnView.centerOnSelectedObject();
            edgeOnView.centerOnSelectedObject();
        }
        faceOnView.invalidate();
        edgeOnView.invalidate();
    }

    /** Called by the views after a zoom: shows the new field width in the title. */
    void fovChanged() {
        setTitle(String.format(getString(R.string.galaxyView_fieldWidth), getString(R.string.galaxyview_title), faceOnView.fieldWidth));
    }
}

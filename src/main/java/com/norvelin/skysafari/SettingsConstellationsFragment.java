/*
 * Mirrors the constellation and asterism drawing options, which SkyChart holds as static state,
 * onto a page of checkboxes and an intensity button. onResume reads every option back from
 * SkyChart into the controls, so the page shows changes made elsewhere each time it returns.
 * onClick writes each click straight into SkyChart. enableButtons greys out controls that depend
 * on another: the four outline styles and the intensity button follow the main show checkbox, and
 * the abbreviation box follows the names checkbox. Changes to the main switch and the outline
 * styles also call SettingsMainFragment.updateIfNeeded.
 */
package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

public class SettingsConstellationsFragment extends CustomTitleFragment implements View.OnClickListener {

    private Settings settings;
    private CheckBox showConstellationsCB;
    private CheckBox asTraditionalOutlinesRB;
    private CheckBox asModernOutlinesRB;
    private CheckBox asMythicalFiguresRB;
    private CheckBox asOfficialBoundriesRB;
    private Button setIntensityBtn;
    private CheckBox showZodiacOnlyCB;
    private CheckBox tapToSelectCB;
    private CheckBox showNamesCB;
    private CheckBox useAbbreviationsCB;
    private CheckBox showAsterismsCB;
    private CheckBox showAsterismNamesCB;

    /**
     * Reads the current checkbox states, so it must run after they are set; it is called at the
     * end of onResume and after clicks on the boxes that gate others.
     */
    private void enableButtons() {
        final boolean on = this.showConstellationsCB.isChecked();
        this.asTraditionalOutlinesRB.setEnabled(on);
        this.asModernOutlinesRB.setEnabled(on);
        this.asMythicalFiguresRB.setEnabled(on);
        this.asOfficialBoundriesRB.setEnabled(on);
        this.setIntensityBtn.setEnabled(on);
        final boolean labelsOn = this.showNamesCB.isChecked();
        this.useAbbreviationsCB.setEnabled(labelsOn);
    }

    @Override
    public void onClick(View item) {
        // The show switch copies the checkbox state into SkyChart, then re-gates the dependent
        // controls and updates the main settings page.
        if (item == this.showConstellationsCB) {
            SkyChart.setDrawConstellations(this.showConstellationsCB.isChecked());
            this.enableButtons();
            SettingsMainFragment.updateIfNeeded();
        } else if (item == this.asTraditionalOutlinesRB) {
            // Outline styles flip SkyChart's current value instead of reading the checkbox. Both
            // agree after onResume, so a click keeps them in step: traditional lines go from true
            // to false while the box becomes unchecked.
            SkyChart.setDrawConstellationTraditionalLines(!SkyChart.getDrawConstellationTraditionalLines());
            SettingsMainFragment.updateIfNeeded();
        } else if (item == this.asModernOutlinesRB) {
            SkyChart.setDrawConstellationModernLines(!SkyChart.getDrawConstellationModernLines());
            SettingsMainFragment.updateIfNeeded();
        } else if (item == this.asMythicalFiguresRB) {
            SkyChart.setDrawConstellationImages(!SkyChart.getDrawConstellationImages());
            SettingsMainFragment.updateIfNeeded();
        } else if (item == this.asOfficialBoundriesRB) {
            SkyChart.setDrawConstellationBoundaries(!SkyChart.getDrawConstellationBoundaries());
            SettingsMainFragment.updateIfNeeded();
        } else if (item == this.setIntensityBtn) {
            // Opens a live editor for the constellationIntensity property in this fragment's
            // container; the button label is refreshed in onResume when this page returns.
            final LiveAdjustFragment df = new LiveAdjustFragment();
            df.propertyName = "constellationIntensity";
            df.title = this.getString(R.string.setconst_instensitytitle);
            CommonFragment.addFragment(df, this.containerResourceID);
        } else if (item == this.showZodiacOnlyCB) {
            SkyChart.setShowZodiacConstellationsOnly(this.showZodiacOnlyCB.isChecked());
        } else if (item == this.tapToSelectCB) {
            SkyChart.setSelectConstellations(this.tapToSelectCB.isChecked());
        } else if (item == this.showNamesCB) {
            // Names gate the abbreviation box, so enableButtons runs again.
            SkyChart.setDrawConstellationLabels(this.showNamesCB.isChecked());
            this.enableButtons();
        } else if (item == this.useAbbreviationsCB) {
            SkyChart.setDrawConstellationAbbreviations(this.useAbbreviationsCB.isChecked());
        } else if (item == this.showAsterismsCB) {
            SkyChart.setDrawAsterismLines(this.showAsterismsCB.isChecked());
            this.enableButtons();
        } else if (item == this.showAsterismNamesCB) {
            SkyChart.setDrawAsterismLabels(this.showAsterismNamesCB.isChecked());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Name of the help page used for this screen.
        helpFilename = "Constellations.html";
        mainView = inflater.inflate(R.layout.settings_constellations, container, false);

        this.installCustomTitle(this.getString(R.string.setconst_title));

        this.showConstellationsCB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_showConstellations);
        this.asTraditionalOutlinesRB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_asTraditionalOutlines);
        this.asModernOutlinesRB      = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_asModernOutlines);
        this.asMythicalFiguresRB     = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_asMythicalFigures);
        this.asOfficialBoundriesRB   = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_asOfficialBoundries);
        this.setIntensityBtn = (Button) this.mainView.findViewById(R.id.settingsConstellations_setIntensity);
        this.showZodiacOnlyCB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_showZodiacOnly);
        this.tapToSelectCB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_tapToSelect);
        this.showNamesCB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_showNames);
        this.useAbbreviationsCB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_useAbbreviations);
        this.showAsterismsCB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_showAsterisms);
        this.showAsterismNamesCB = (CheckBox) this.mainView.findViewById(R.id.settingsConstellations_showAsterismNames);

        // Every control sends its clicks to onClick, which tells them apart by object identity.
        this.showConstellationsCB.setOnClickListener(this);
        this.asTraditionalOutlinesRB.setOnClickListener(this);
        this.asModernOutlinesRB.setOnClickListener(this);
        this.asMythicalFiguresRB.setOnClickListener(this);
        this.asOfficialBoundriesRB.setOnClickListener(this);
        this.setIntensityBtn.setOnClickListener(this);
        this.showZodiacOnlyCB.setOnClickListener(this);
        this.tapToSelectCB.setOnClickListener(this);
        this.showNamesCB.setOnClickListener(this);
        this.useAbbreviationsCB.setOnClickListener(this);
        this.showAsterismsCB.setOnClickListener(this);
        this.showAsterismNamesCB.setOnClickListener(this);

        Utility.colorize(this.mainView, true, false);

        return this.mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // State is loaded here rather than in onCreateView, so coming back from the intensity
        // editor or another screen shows SkyChart's current values.
        this.settings = SkySafariActivity.currentInstance.settings;
        this.showConstellationsCB.setChecked(SkyChart.getDrawConstellations());
        this.asTraditionalOutlinesRB.setChecked(SkyChart.getDrawConstellationTraditionalLines());
        this.asModernOutlinesRB.setChecked(SkyChart.getDrawConstellationModernLines());
        this.asMythicalFiguresRB.setChecked(SkyChart.getDrawConstellationImages());
        this.asOfficialBoundriesRB.setChecked(SkyChart.getDrawConstellationBoundaries());
        this.showZodiacOnlyCB.setChecked(SkyChart.getShowZodiacConstellationsOnly());
        this.tapToSelectCB.setChecked(SkyChart.getSelectConstellations());
        this.showNamesCB.setChecked(SkyChart.getDrawConstellationLabels());
        this.useAbbreviationsCB.setChecked(SkyChart.getDrawConstellationAbbreviations());
        this.showAsterismsCB.setChecked(SkyChart.getDrawAsterismLines());
        this.showAsterismNamesCB.setChecked(SkyChart.getDrawAsterismLabels());

        // Intensity is a fraction scaled to a percentage for the label, so 0.6 shows as 60 in the
        // format string.
        this.setIntensityBtn.setText(String.format(this.getString(R.string.setconst_intensityvalue), SkyChart.getConstellationIntensity() * 100f));
        // Runs last, after every box is set, so the gating uses the values just loaded.
        this.enableButtons();
    }

}

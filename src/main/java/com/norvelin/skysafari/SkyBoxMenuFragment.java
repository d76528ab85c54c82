/*
 * Builds the SkyBox settings menu. onCreateView inflates the layout, reads each toggle's state
 * from default shared preferences or app-wide getters, and registers this fragment as the listener
 * for the controls. Taps on the labels and on the setup-assistant and night-vision boxes go
 * through onClick, which either pushes another fragment onto the main content view or writes the
 * state back. The three preference checkboxes go through onCheckedChanged, which commits each new
 * value under its key. setSkyBox should be called before the view is created so the tracking check
 * can lock the image and plate-solve boxes.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SkyBoxMenuFragment extends CustomTitleFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * These are public preference keys, shared with code that reads them; the getBoolean defaults
     * in onCreateView (true for status messages and auto zoom, false for the rest) apply while a
     * key has never been written.
     */
    static final public String SKYBOX_SHOW_STATUS_MESSAGES_KEY = "SkyBoxShowStatusMessagesKey";
    static final public String SKYBOX_CONTINUAL_PLATE_SOLVE_KEY = "SkyBoxContinualPlateSolveKey";
    static final public String SKYBOX_SAVE_IMAGES_KEY = "SkyBoxSaveImagesKey";
    static final public String SKYBOX_FAKE_PLATE_SOLVE_KEY = "SkyBoxFakePlateSolveKey";
    static final public String SKYBOX_AUTO_ZOOM_KEY = "SkyBoxAutoZoomKey";
    static final public String SKYBOX_ADVANCED_CAMERA_KEY = "SkyBoxAdvancedCamera";

    /**
     * Set through setSkyBox; while it is null, the image and plate-solve checkboxes stay enabled.
     */
    private SkyBox skyBox;
    private TextView scopeTypeL;
    private CheckBox setupAssistantCB;
    private TextView locationL;
    private TextView tutorialL;
    private CheckBox nightVisionCB;
    private CheckBox saveImagesCheckBox;
    private CheckBox fakePlateSolveCheckBox;
    private CheckBox advancedCameraCheckBox;

    @Override
    public void onClick(View v) {
        // The checkbox has already flipped when the click arrives, so comparing it with the
        // current mode shows whether a change was asked for.
        if (v == nightVisionCB) {
            if (SkySafariActivity.isNightVision() != nightVisionCB.isChecked()) {
                // Two chained 500 ms delays: the menu is popped first, and night vision is toggled
                // about one second after the click, once the menu has gone.
                Utility.runAfterDelay(
                        new Runnable() {
                            @Override
                            public void run() {
                                CommonFragment.popFragment();
                                Utility.runAfterDelay(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                SkySafariActivity.currentInstance.toggleNightVision();
                                            }
                                        }, 500L
                                );
                            }
                        }, 500L
                );
            }
        } else if (v == scopeTypeL) {
            SkyBoxUnlockFragment unlockFrag = new SkyBoxUnlockFragment();
            CommonFragment.addFragment(unlockFrag, R.id.mainContentView);
        } else if (v == setupAssistantCB) {
            // The setting is written only when the box differs from the stored value.
            if (SkyBoxCameraFragment.getAlwaysShowSetupAssistant() != setupAssistantCB.isChecked())
                SkyBoxCameraFragment.setAlwaysShowSetupAssistant(setupAssistantCB.isChecked());
        } else if (v == locationL) {
            CommonFragment.addFragment(new SettingsLocationFragment(), R.id.mainContentView);
        } else if (v == tutorialL) {
            SkyBoxQuickStartFragment f = new SkyBoxQuickStartFragment();
            CommonFragment.addFragment(f, R.id.mainContentView);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each branch commits synchronously to default shared preferences under its own key; the
        // controls that use onClick never reach this method.
        if (buttonView == saveImagesCheckBox) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean(SKYBOX_SAVE_IMAGES_KEY, isChecked);
            editor.commit();
        } else if (buttonView == advancedCameraCheckBox) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean(SKYBOX_ADVANCED_CAMERA_KEY, isChecked);
            editor.commit();
        } else if (buttonView == fakePlateSolveCheckBox) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = p.edit();
            editor.putBoolean(SKYBOX_FAKE_PLATE_SOLVE_KEY, isChecked);
            editor.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.skybox_menu, container, false);
        installCustomTitle(getString(R.string.skyBoxMenu_title));

        // Set version number:
        TextView versionNumTV = (TextView) mainView.findViewById(R.id.skyBoxMenu_VersionTextView);
        if (versionNumTV != null) {
            versionNumTV.setText(String.format(getString(R.string.skyBoxMenu_version),
                    SkySafariActivity.appName(),
                    "6.8.6.15"));
        }

        // Get handles to menu items:
        scopeTypeL = (TextView) mainView.findViewById(R.id.skyBoxMenu_scopeTypeL);

        setupAssistantCB = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_showSetupAssistantCB);

        locationL = (TextView) mainView.findViewById(R.id.skyBoxMenu_locationL);
        tutorialL = (TextView) mainView.findViewById(R.id.skyBoxMenu_tutorialL);
        nightVisionCB = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_nightVisionCB);

        saveImagesCheckBox = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_saveImagesCB);
        fakePlateSolveCheckBox = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_fakePlateSolveCB);
        advancedCameraCheckBox = (CheckBox) mainView.findViewById(R.id.skyBoxMenu_advancedCameraCB);

        // Add touch listeners:
        scopeTypeL.setOnClickListener(this);
        setupAssistantCB.setOnClickListener(this);
        locationL.setOnClickListener(this);
        tutorialL.setOnClickListener(this);
        nightVisionCB.setOnClickListener(this);

        // The setup-assistant and night-vision boxes only have click listeners, which setChecked
        // does not trigger, so setting their initial state writes nothing back.
        setupAssistantCB.setChecked(SkyBoxCameraFragment.getAlwaysShowSetupAssistant());

        // Initialize checkbox states
        nightVisionCB.setChecked(SkySafariActivity.isNightVision());

        // These listeners are attached before the setChecked calls below, so loading a stored true
        // value fires onCheckedChanged and commits that same value again.
        saveImagesCheckBox.setOnCheckedChangeListener(this);
        fakePlateSolveCheckBox.setOnCheckedChangeListener(this);
        advancedCameraCheckBox.setOnCheckedChangeListener(this);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean showStatusMessages = p.getBoolean(SKYBOX_SHOW_STATUS_MESSAGES_KEY, true);
        boolean continualPlateSolve = p.getBoolean(SKYBOX_CONTINUAL_PLATE_SOLVE_KEY, false);
        boolean saveImagesPref = p.getBoolean(SKYBOX_SAVE_IMAGES_KEY, false);
        boolean fakePlateSolvePref = p.getBoolean(SKYBOX_FAKE_PLATE_SOLVE_KEY, false);
        boolean autoZoom = p.getBoolean(SKYBOX_AUTO_ZOOM_KEY, true);
        boolean advancedCamera = p.getBoolean(SKYBOX_ADVANCED_CAMERA_KEY, false);

// If we have a SkyBox, only allow changes while it isn't tracking:
        if (skyBox != null) {
            // Tracking state is sampled once, here; the boxes keep this enabled state until the
            // view is recreated, and the advanced camera box is never disabled.
            saveImagesCheckBox.setEnabled(!skyBox.isTrackingActive());
            fakePlateSolveCheckBox.setEnabled(!skyBox.isTrackingActive());
        } else { // No SkyBox, always allow changes:
            saveImagesCheckBox.setEnabled(true);
            fakePlateSolveCheckBox.setEnabled(true);
        }
        saveImagesCheckBox.setChecked(saveImagesPref);
        fakePlateSolveCheckBox.setChecked(fakePlateSolvePref);
        advancedCameraCheckBox.setChecked(advancedCamera);
        // The colour pass runs last, after every view's text and state have been set.
        Utility.colorize(mainView, true, false);

        return mainView;
    }

    /**
     * Only views created after this call see the box, because onCreateView reads skyBox once.
     */
    public void setSkyBox(SkyBox skybox) {
        this.skyBox = skybox;
    }
}
// end of public class SkyBoxMenuFragment extends CustomTitleFragment
// implements View.OnClickListener,CompoundButton.OnCheckedChangeListener

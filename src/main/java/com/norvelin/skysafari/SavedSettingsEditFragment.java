/*
 * Shows and edits one SavedSettings record, which the creator assigns to savedSettings before the
 * view is built, since onCreateView reads it at once. The edit button cross-fades between editable
 * fields and read-only labels; name and description edits are written to the record and persisted
 * when edit mode is left or the fragment pauses, guarded by the textHasChanged flag that the
 * TextWatcher sets. Other buttons capture the live settings into the record's skyset data, apply
 * that data as the current settings, open it in a viewing activity, or share it as a file
 * attachment.
 */
package com.norvelin.skysafari;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.SavedSettings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class SavedSettingsEditFragment extends CustomTitleFragment implements View.OnClickListener, TextWatcher
{
    /**
     * Package-private so the list screen can assign the record before adding this fragment; it
     * must be non-null by onCreateView.
     */
    SavedSettings savedSettings;
    private EditText nameTF;
    private TextView nameDisplay;
    private EditText descriptionTF;
    private TextView descriptionDisplay;
    private ViewGroup editViews;
    private ViewGroup displayViews;
    private Button emailBtn;
    private Button updateBtn;
    private Button applyBtn;
    private Button viewBtn;

    private Animation fadeInAnim;
    private Animation fadeOutAnim;

    /**
     * Set by any change to either text field and cleared after a save, so unedited records are not
     * persisted again.
     */
    private boolean textHasChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.saved_settings_edit, container, false);
        installCustomTitle(getString(R.string.savedSettingsEdit_title));

        nameTF = (EditText) mainView.findViewById(R.id.savedSettingsEdit_name);
        nameDisplay = (TextView) mainView.findViewById(R.id.savedSettingsEdit_nameDisplay);
        descriptionTF = (EditText) mainView.findViewById(R.id.savedSettingsEdit_description);
        descriptionDisplay = (TextView) mainView.findViewById(R.id.savedSettingsEdit_descriptionDisplay);

        editViews = (ViewGroup) mainView.findViewById(R.id.savedSettingsEdit_editViews);
        displayViews = (ViewGroup) mainView.findViewById(R.id.savedSettingsEdit_displayViews);

        emailBtn = (Button) mainView.findViewById(R.id.savedSettingsEdit_email);
        updateBtn = (Button) mainView.findViewById(R.id.savedSettingsEdit_update);
        applyBtn = (Button) mainView.findViewById(R.id.savedSettingsEdit_apply);
        viewBtn = (Button) mainView.findViewById(R.id.savedSettingsEdit_view);

        // editBtn is inherited; here it is shown and routed through onClick to toggleEditMode.
        editBtn = getEditButton();
        editBtn.setVisibility(View.VISIBLE);

        nameTF.setText(savedSettings.getTitle());
        nameDisplay.setText(savedSettings.getTitle());
        descriptionTF.setText(savedSettings.getFileDescription());
        descriptionDisplay.setText(savedSettings.getFileDescription());

        emailBtn.setOnClickListener(this);
        updateBtn.setOnClickListener(this);
        applyBtn.setOnClickListener(this);
        viewBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        // Listeners are attached only after the fields are filled, so the initial setText calls do
        // not mark the text as changed.
        nameTF.addTextChangedListener(this);
        descriptionTF.addTextChangedListener(this);

        // One fade-in and one fade-out animation are shared by every toggle; toggleEditMode swaps
        // the fade-out's listener each time.
        fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_500);
        fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_500);

        Utility.colorize(mainView, true, false);
        return mainView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        textHasChanged = true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps edits even when the user leaves the screen without toggling out of
        // edit mode.
        saveNameAndDescription();
    }

    public void saveNameAndDescription() {
        // The SavedSettings is updated and stored only after a user edit. Running it again without
        // further edits does nothing.
        if (textHasChanged) {
            savedSettings.setTitle(nameTF.getText().toString());
            savedSettings.setFileDescription(descriptionTF.getText().toString());
            // No callback is passed, so this screen shows nothing about whether the save
            // succeeded.
            savedSettings.persistForUserData(null);
            nameDisplay.setText(savedSettings.getTitle());
            descriptionDisplay.setText(savedSettings.getFileDescription());
            textHasChanged = false;
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == emailBtn)
            emailSettings();
        else if (v == updateBtn) {
            // Retrieve current settings and write it to the saved settings
            Settings settings = SkySafariActivity.currentInstance.settings;
            try {
                // Settings writes only to a file, so the data goes through a cache-dir temp file,
                // is read back as a string, and the file is deleted before the record is
                // persisted.
                File tmpFile = File.createTempFile("temp", SavedSettingsMgr.SETTINGS_EXT, getActivity().getCacheDir());
                settings.saveToFile(tmpFile);
                String data = Utility.readFileAsString(tmpFile.getAbsolutePath());
                savedSettings.setSkysetData(data);
                tmpFile.delete();
                savedSettings.persistForUserData(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Runs when the save finishes; a null exception means success and picks
                        // the updated message.
                        Toast.makeText(getActivity(), e == null ? R.string.savedSettingsEdit_updated :
                                R.string.savedSettingsEdit_not_updated, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                Toast.makeText(getActivity(), R.string.savedSettingsEdit_not_updated, Toast.LENGTH_SHORT).show();
            }
        }
        else if (v == applyBtn)
        {
            // Applying replaces the current settings, so it waits for confirmation; only the
            // positive button acts.
            DialogInterface.OnClickListener cb = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == DialogInterface.BUTTON_POSITIVE)
                    {
                        applySettings();
                        // Clear all the fragments from the stack, bringing us back to main
                        CommonFragment.popToFragmentNamed(null);
                    }
                }
            };
            Utility.showAlertOKCancel(getActivity(), getString(R.string.savedSettingsEdit_applysettings),
                    getString(R.string.savedSettingsEdit_applyMessage),
                    getString(R.string.savedSettingsEdit_applyBtnTitle), getString(R.string.generic_app_cancel), cb);
        }
        else if (v == viewBtn) {
            // Writes the record's data to a temp file and starts the main activity with
            // ACTION_VIEW, the file's URI and the ViewSettingsMode extra.
            try {
                File tmpFile = File.createTempFile("temp", SavedSettingsMgr.SETTINGS_EXT, getActivity().getCacheDir());
                PrintWriter out = new PrintWriter(tmpFile);
                out.print(savedSettings.getSkysetData());
                out.close();
                Intent intent = new Intent(SkySafariActivity.currentInstance, SkySafariActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.fromFile(tmpFile));
                intent.putExtra("ViewSettingsMode", true);
                startActivity(intent);
                // The file is removed only when the VM exits, so it is still there when the
                // started activity reads it.
                tmpFile.deleteOnExit();
            } catch (IOException e) {
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else if (v == editBtn)
        {
            toggleEditMode();
        }
    }

    void applySettings()
    {
        // Overwrites the current-settings file in the saved-settings folder, then has the live
        // Settings reload; the order matters because the reload reads what was just written. The
        // folder scan in SavedSettingsMgr skips this file name, so it is never imported as a
        // record.
        File tmpFile = new File(Utility.savedSettingsDir(), "[CurrentSettings].skyset");
        PrintWriter out;
        try {
            out = new PrintWriter(tmpFile);
            out.print(savedSettings.getSkysetData());
            out.close();
            SkySafariActivity.currentInstance.settings.readFromDefaults();
        } catch (IOException e) {
            // Shouldn't happen!
            System.out.println("Error copying settings to current settings.");
            Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void emailSettings()
    {
        // Write the SavedSettings' data to a .skyset file and offer it for sending.
        String name = Utility.makeNameFileSystemSafe(savedSettings.getTitle());
        // Records with no data or empty data get an alert instead; e.g. a record titled "Deep Sky"
        // with empty data shows the message formatted with its file-system-safe name.
        if (savedSettings.isDataAvailable() && savedSettings.getSkysetData().length() != 0)
        {
            // Named after the record's title so the attachment has a readable name; the content
            // URI below points at it by that name through the cached-file provider.
            File tmpFile = new File(getActivity().getCacheDir(), name + SavedSettingsMgr.SETTINGS_EXT);
            PrintWriter out;
            try {
                out = new PrintWriter(tmpFile);
                out.print(savedSettings.getSkysetData());
                out.close();
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/x-skysafari_settings");
                // Subject and body come from the text fields, so unsaved edits are included.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.savedSettingsEdit_emailsubject), nameTF.getText().toString()));
                emailIntent.putExtra(Intent.EXTRA_TEXT, descriptionTF.getText().toString());
                if (tmpFile.exists()) {
                    Uri mailUri = Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/" + tmpFile.getName());
                    emailIntent.putExtra(Intent.EXTRA_STREAM, mailUri);
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.savedSettingsEdit_choosertitle)));
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            String title = getString(R.string.savedSettingsEdit_emailsettings);
            String message = String.format(getString(R.string.savedSettingsEdit_emailSettingsDontExistMsg), name);
            Utility.showAlert(getActivity(), title, message, null);
        }
    }

    private void toggleEditMode()
    {
        // Toggle between fade-in of the edit view vs. fade-out of the edit view. A simple visibility
        // toggle is too abrupt.
        boolean fadeInView = (editViews.getVisibility() != View.VISIBLE);
        // fadeInView is true when the edit views are hidden, meaning edit mode is being entered
        // and the display views go out.
        View showing = fadeInView ? editViews : displayViews;
        View hiding = fadeInView ? displayViews : editViews;
        // The outgoing view is set to GONE only when the fade-out ends, so both views are visible
        // while they cross-fade.
        fadeOutAnim.setAnimationListener(new HideOnEndListener(hiding));
        // The incoming view must be made visible before animating, or the fade-in would not be
        // seen.
        showing.setVisibility(View.VISIBLE);
        showing.startAnimation(fadeInAnim);
        hiding.startAnimation(fadeOutAnim);
        if (!fadeInView) {
            // Leaving edit mode. Save the description and name.
            saveNameAndDescription();
            Utility.hideKeyboard(this);
        }
    }

    /**
     * Animation listener that hides the view it was given once an animation ends.
     */
    private class HideOnEndListener implements Animation.AnimationListener
    {
        private View mView;

        public HideOnEndListener(View view) {
            mView = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}

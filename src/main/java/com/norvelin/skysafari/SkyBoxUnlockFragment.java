package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects an unlock code, an email and a telescope model, checks the code with the unlock server,
 * and saves all three on success.
 */
public class SkyBoxUnlockFragment extends CustomTitleFragment
        implements View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener {
    private static final String SKYBOX_PREFSKEY_UNLOCKCODE = "SkyBoxUnlockCode";
    private static final String SKYBOX_PREFSKEY_TELESCOPE = "SkyBoxScopeModel";
    private static final String SKYBOX_PREFSKEY_EMAIL = "SkyBoxEmail";
    private static final String TAG = "SkyBoxUnlockFragment";
    private static final String SKYBOX_UNLOCK_URL =
            "https://mobile.unlock-server.example/unlock/unlockcode";
    private static final String SKYBOX_UNLOCK_RESPONSE_STATUS = "status";
    private static final String SKYBOX_UNLOCK_KEY_CODE = "code";
    private static final String SKYBOX_UNLOCK_KEY_TELESCOPE = "telescope";
    private static final String SKYBOX_UNLOCK_KEY_EMAIL = "email";
    private static final int SKYBOX_UNLOCK_CODE_MIN_LENGTH = 8;
    private static final int SKYBOX_UNLOCK_CODE_MIN_LENGTH_AFTER_SNAFU = 1;

    private Button unlockButton;
    private Button dontUnlockButton;
    private EditText codeEditText;
    private EditText emailEditText;
    private Spinner telescopeSpinner;
    ArrayAdapter<CharSequence> telescopeAdapter;
    private int telescopeModelIndex = 0;
    private String currentUnlockCode;

    /**
     * These int values must match the integer "status" field in the server's JSON reply.
     */
    private enum SkyBoxUnlockResponseCode {
        kInvalid(0),         // The unlock code is invalid
        kValid(1),           // The unlock code is valid and usable
        kMaxUsesExceeded(2), // Max uses for that particular unlock code have been exceeded
        kDatabaseError(3);   // We couldn't connect to the server, or a problem occurred on the server
        private final int responseCode; // network code provided by server

        SkyBoxUnlockResponseCode(int inResponseCode) {
            responseCode = inResponseCode;
        }
    } // end of private enum SkyBoxUnlockResponseCode

    // If we have previously unlocked, isUnlocked shall return true.
    public static boolean isUnlocked() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        String code = p.getString(SKYBOX_PREFSKEY_UNLOCKCODE, null);
        // Any saved code of at least SKYBOX_UNLOCK_CODE_MIN_LENGTH_AFTER_SNAFU characters (1 here)
        // counts, so any non-empty code is enough.
        return ((code != null) && (code.length() >= SKYBOX_UNLOCK_CODE_MIN_LENGTH_AFTER_SNAFU));
    } // end of public static boolean isUnlocked()

    /**
     * Returns "" when there is no current activity, but null when there is one and no model has
     * been saved. Callers must handle both.
     */
    public static String getSkyBoxTelescopeModel() {
        String rval = "";
        if (SkySafariActivity.currentInstance != null) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            rval = p.getString(SKYBOX_PREFSKEY_TELESCOPE, null);
        }
        return rval;
    } // end of getSkyBoxTelescopeModel()

    /**
     * Each instance makes one check. The constructor builds the request URL, doInBackground does
     * the network call, and onPostExecute handles the result on the UI thread.
     */
    private class UnlockCodeChecker extends AsyncTask<Void, Void, Integer> {
        private CommonFragment fragment;
        private String unlockCode;
        private String telescope;
        private String email;
        private URL url;

        public UnlockCodeChecker(CommonFragment inFragment,
                                 String inUnlockCode,
                                 String inTelescope,
                                 String inEmail) {
            super(); // AsyncTask construct
            fragment = inFragment;
            unlockCode = inUnlockCode;
            telescope = inTelescope;
            email = inEmail;

            try {
                URI uri = new URI(SKYBOX_UNLOCK_URL);

                Uri.Builder builder = new Uri.Builder();
                // appendQueryParameter encodes each value, so a code or email with reserved
                // characters reaches the server intact.
                builder.scheme(uri.getScheme())
                        .authority(uri.getAuthority())
                        .path(uri.getPath())
                        .appendQueryParameter(SKYBOX_UNLOCK_KEY_CODE, unlockCode)
                        .appendQueryParameter(SKYBOX_UNLOCK_KEY_TELESCOPE, telescope)
                        .appendQueryParameter(SKYBOX_UNLOCK_KEY_EMAIL, email);
                Uri temp = builder.build();
                url = new URL(temp.toString());
                // The full URL carries the unlock code and email, so only the base is logged
                Log.d(TAG, SKYBOX_UNLOCK_URL);
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            // Display activity
            super.onPreExecute();
            SkySafariActivity.currentInstance.showActivity(true);
        } // end of  protected void onPreExecute()

        @Override
        protected Integer doInBackground(Void... params) {
            // This method is called on a background thread (i.e., not the UI thread).
            Integer unlockStatusCode = SkyBoxUnlockResponseCode.kDatabaseError.responseCode;

            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                int connResponse = urlConnection.getResponseCode();

                if (connResponse == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    Log.d(TAG, "connection return HTTP_OK");
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String temp = "";
                    // readLine drops the line breaks, and the JSON is parsed from the joined
                    // lines.
                    while ((temp = reader.readLine()) != null) {
                        sb.append(temp);
                    }
                    reader.close();
                    String response = sb.toString();
                    Log.d(TAG, "Unlock response: " + response);
                    JSONObject unlockResponse = new JSONObject(response);
                    // getInt throws JSONException when "status" is absent or not a number. That
                    // case keeps the kDatabaseError default.
                    unlockStatusCode = unlockResponse.getInt(SKYBOX_UNLOCK_RESPONSE_STATUS);
                    Log.d(TAG, "unlockStatusCode = " + unlockStatusCode);
                } else {
                    Log.d(TAG, SKYBOX_UNLOCK_URL + " returned " + connResponse);
                }
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
            return unlockStatusCode;
        } // end of  protected Integer doInBackground(Void... params)

        @Override
        protected void onPostExecute(Integer unlockStatusCode) {
            // Hide activity indicator:
            SkySafariActivity.currentInstance.showActivity(false);

            // On success, the code, email and telescope are committed before the alert and the
            // pop. isUnlocked() is therefore already true when setup continues.
            if (unlockStatusCode == SkyBoxUnlockResponseCode.kValid.responseCode) {
                // Save the unlock code in shared prefs
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
                SharedPreferences.Editor editor = p.edit();
                editor.putString(SKYBOX_PREFSKEY_UNLOCKCODE, unlockCode);
                editor.putString(SKYBOX_PREFSKEY_EMAIL, email);
                editor.putString(SKYBOX_PREFSKEY_TELESCOPE, telescope);
                editor.commit();

                // Present success message:
                Utility.showAlert(
                        SkyBoxUnlockFragment.this.getActivity(),
                        SkyBoxUnlockFragment.this.getString(R.string.skyBox_unlockSuccessTitle),
                        SkyBoxUnlockFragment.this.getString(R.string.skyBox_unlockSuccessMsg),
                        null);
                // Pop this fragment and proceed with SkyBox:
                CommonFragment.popFragment();
                return;
            }
            // Error alerts are skipped once this fragment has left its activity.
            if (fragment.getActivity() == null) {
                return; // this frag was popped, don't show any error alerts
            }

            // A status matching none of the cases below leaves errorMsg null for the alert.
            String errorMsg = null;
            if (unlockStatusCode == SkyBoxUnlockResponseCode.kInvalid.responseCode) {
                errorMsg = SkyBoxUnlockFragment.this.getString(R.string.skyBox_invalidUnlockCode);
            } else if (unlockStatusCode == SkyBoxUnlockResponseCode.kMaxUsesExceeded.responseCode) {
                errorMsg = SkyBoxUnlockFragment.this.getString(R.string.skyBox_maxUsesExceeded);
            } else if (unlockStatusCode == SkyBoxUnlockResponseCode.kDatabaseError.responseCode) {
                errorMsg = SkyBoxUnlockFragment.this.getString(R.string.skyBox_databaseError);
            }

            // Show error message and remain in SkyBox setup proc:
            Utility.showAlert(
                    fragment.getActivity(),
                    SkyBoxUnlockFragment.this.getString(R.string.skyBox_unlockErrorTitle),
                    errorMsg,
                    null);
        } // end of protected void onPostExecute(Integer unlockStatusCode) {
    } // end of   private class UnlockCodeChecker extends AsyncTask<Void, Void, Integer> {

    @Override
    public void afterTextChanged(Editable s) {
        boolean disableUnlockButton = false;
        // Unlock stays disabled only while a code is already saved and the box holds exactly that
        // code, compared case-sensitively. Any edit enables it. With no saved code it is always
        // enabled.
        if (currentUnlockCode.length() > 0) { // They already have a valid unlock code
            // Has the editbox text changed?
            disableUnlockButton =
                    ((codeEditText.getText().toString().compareTo(currentUnlockCode)) == 0);
        }
        unlockButton.setEnabled(!disableUnlockButton);
    } // end of public void afterTextChanged(Editable s) {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Intentionally empty
    } // end of public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    @Override
    public void onClick(View v) {
        Utility.hideKeyboard(this);
        if (v == unlockButton) {
            // Position 0 is the "choose model" prompt, not a model. It is rejected the same way as
            // an out-of-range index.
            if ((telescopeModelIndex == 0) || (telescopeModelIndex >= telescopeAdapter.getCount())) {
                // User didn't choose telescope model, and didn't click "Don't unlock" button
                // either. Nag. Don't unlock
                Utility.showAlert(getActivity(), getString(R.string.skyBox_noScopeSelectedTitle),
                        getString(R.string.skyBox_noScopeSelectedMsg), null);
                return;
            }
            String telescopeName = telescopeAdapter.getItem(telescopeModelIndex).toString();
            String code = codeEditText.getText().toString();
            // With a minimum length of 1, an empty code returns silently, with no alert and no
            // request.
            if (code.length() < SKYBOX_UNLOCK_CODE_MIN_LENGTH_AFTER_SNAFU) {
                return;
            }

            Log.d(TAG, "Unlocking with telescope " + telescopeName);

            // Unlock. If unlock code validates, then:
            // 1. Save unlock code, email and telescope in shared prefs
            // 2. Present success alert
            // 3. Then, pop this fragment and proceed with SkyBox setup
            new UnlockCodeChecker(this, code, telescopeName, emailEditText.getText().toString()).
                    execute();
        } else if (v == dontUnlockButton) {
            popFragment();
        } // end of } else if (v ==  dontUnlockButton) {
    } // end of public void onClick(View v) {

    // Processing when one of the Spinner items has been selected:
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // pos counts the prompt at 0.
        telescopeModelIndex = pos;
    } // end of public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        telescopeModelIndex = 0;
    } // end of public void onNothingSelected(AdapterView<?> parent)

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This must be read before the text listener is attached and the text is set below.
        // setText triggers afterTextChanged, which needs this value. With a saved code, the unlock
        // button therefore starts disabled.
        currentUnlockCode = p.getString(SKYBOX_PREFSKEY_UNLOCKCODE, "");

        mainView = inflater.inflate(R.layout.skybox_unlock, container, false);
// Add Skybox unlock text
        String msg = getString(R.string.skyBox_unlockText);
        TextView unlockMsgTV = (TextView) mainView.findViewById(R.id.skyBoxUnlock_msgText);
        if (unlockMsgTV != null) {
            unlockMsgTV.setText(msg);
        }

// Get handles to the unlock and don't unlock buttons:
        unlockButton = (Button) mainView.findViewById(R.id.skyBoxUnlock_unlockButton);
        unlockButton.setOnClickListener(this);
        dontUnlockButton = (Button) mainView.findViewById(R.id.skyBoxUnlock_dontUnlockButton);
        dontUnlockButton.setOnClickListener(this);
        if (currentUnlockCode.length() > 0) { // They already have a valid unlock code
            // Change don't unlock button to Done, but leave enabled to provide an exit:
            dontUnlockButton.setText(R.string.generic_app_done);
        }

        codeEditText = (EditText) mainView.findViewById(R.id.skyBoxUnlock_codeEditText);
        codeEditText.addTextChangedListener(this);
// Set to current unlock code:
        codeEditText.setText(currentUnlockCode);
// Email edit text:
        emailEditText = (EditText) mainView.findViewById(R.id.skyBoxUnlock_emailEditText);
        String email = p.getString(SKYBOX_PREFSKEY_EMAIL, "");
        emailEditText.setText(email);

// Get handle to spinner:
        telescopeSpinner = (Spinner) mainView.findViewById(R.id.skyBoxUnlock_telescopeSpinner);
        telescopeSpinner.setOnItemSelectedListener(this);

// Prep the chooser for the spinner
        telescopeAdapter = new ArrayAdapter<>(SkySafariActivity.currentInstance,
                android.R.layout.simple_spinner_item);

// Set initial chooser item:
        telescopeAdapter.add(getString(R.string.skyBox_chooseScopeModelItem));

// Add the Skybox telescope model items:
        int nScopes = SkyBox.getNumSkyBoxModels();
        // Models are added in SkyBox index order after the prompt, so adapter position = model
        // index + 1.
        for (int iScope = 0; iScope < nScopes; iScope++) {
            SkyBoxModelInfo skyBoxModelInfo = new SkyBoxModelInfo();
            SkyBox.getSkyBoxModelInfoAtIndex(iScope, skyBoxModelInfo);
            telescopeAdapter.add(skyBoxModelInfo.model);
        }

// Specify the layout to use when the list of choices appears
        telescopeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

// Apply the adapter to the spinner
        telescopeSpinner.setAdapter(telescopeAdapter);

        // Set to previous choice (if any):
        String prevScopeModel = p.getString(SKYBOX_PREFSKEY_TELESCOPE, "");
        // getPosition matches the saved name exactly. That name is the model text stored on unlock
        // or in onStop.
        if ((prevScopeModel != null) && prevScopeModel.length() > 0)
            telescopeSpinner.setSelection(telescopeAdapter.getPosition(prevScopeModel));

        Utility.colorize(mainView, true, false);
        return mainView;

    } // end of public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)

    // Telescope model may change, remember it in prefs!
    @Override
    public void onStop() {
        super.onStop();
        // The model is saved only for a real choice, never the prompt. This runs on every stop,
        // including after a failed unlock or "Don't unlock".
        if (telescopeModelIndex > 0 && telescopeModelIndex < telescopeAdapter.getCount()) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            SharedPreferences.Editor editor = p.edit();

            String modelCode = telescopeAdapter.getItem(telescopeModelIndex).toString();

            // Save the model back to prefs:
            editor.putString(SKYBOX_PREFSKEY_TELESCOPE, modelCode);
            editor.commit();

            SkyBox.setSkyBoxTelescopeFields(modelCode);
        }
        // This runs on every stop, whether or not a model was chosen.
        SkySafariActivity.currentInstance.doPostDownloadSkyBoxTasks();

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Intentionally empty
    } // end of public void onTextChanged(CharSequence s, int start, int before, int count) {
}

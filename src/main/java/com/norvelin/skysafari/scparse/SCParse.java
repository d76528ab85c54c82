package com.norvelin.skysafari.scparse;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.norvelin.skysafari.BuildConfig;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.SkySafariActivity;
import com.norvelin.skysafari.Utility;

import java.net.URI;

import bolts.AggregateException;

/**
 * Sets up Parse and stands between the cloud-data layer and the app. The user's objects live in
 * Parse's local datastore, owned by the current user, and are synced with the Parse Server while it
 * answers. The server address is the system property "skysafari.parse.server", by default a port
 * on this machine. This build has no LiveSky account screens: what would open them is an alert.
 */
public class SCParse {

    private static final String SERVER_PROPERTY = "skysafari.parse.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:1337/parse/";

    private static final String PREFS_FOVS_CREATED = "SCParseFOVsCreated";
    private static final String PREFS_USER_NOT_BACKING_UP = "SCParseUserNotBackingUp";

    private static SCParse inst = null;

    private Context owner = null;
    private SkySafariActivity activity = null;
    private boolean initialized = false;
    private String server = null;
    private volatile boolean serverConnected = false;

    public static SCParse inst() {
        if (inst == null) {
            inst = new SCParse();
        }
        return inst;
    }

    public static boolean doesParse() {
        return true;
    }

    /**
     * Called once from Application.onCreate, before any cloud object is made.
     */
    public static void onCreate(Context context) {
        inst = new SCParse();
        inst().owner = context;
        inst().server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);

        // The subclasses must be known before Parse restores the current user.
        ParseObject.registerSubclass(SCParseUser.class);
        ParseObject.registerSubclass(Equipment.class);
        ParseObject.registerSubclass(StaticEquipment.class);
        ParseObject.registerSubclass(FOVIndicator.class);
        ParseObject.registerSubclass(ObservingList.class);
        ParseObject.registerSubclass(ObservingListAux.class);
        ParseObject.registerSubclass(StaticObservingList.class);
        ParseObject.registerSubclass(ObservingSession.class);
        ParseObject.registerSubclass(ObservingSite.class);
        ParseObject.registerSubclass(SavedSettings.class);
        ParseObject.registerSubclass(SkyObjectObservation.class);

        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(BuildConfig.APPLICATION_ID)
                .server(inst().server)
                .enableLocalDataStore()
                .build());
        ParseUser.enableAutomaticUser();
        // Objects made from here on belong to the current user. Without it, the objects pinned
        // for an unsaved user are not found again after a restart.
        ParseACL.setDefaultACL(new ParseACL(), true);

        inst().initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Whether the server answered the last check, which each resume starts.
     */
    public boolean isParseServerConnected() {
        return serverConnected;
    }

    public boolean dontSyncDataWithServer() {
        return !isParseServerConnected() || getUserNotBackingUp();
    }

    public boolean isLiveSkyAccountLoginOpen() {
        return false;
    }

    //
    // Owner and activity
    //

    public Context getOwner() {
        return owner;
    }

    public String getStringFromOwner(int resId) {
        return owner.getString(resId);
    }

    public SkySafariActivity getActivity() {
        return activity;
    }

    public void setActivity(SkySafariActivity activity) {
        this.activity = activity;
    }

    public String getLocationName() {
        return activity.getSettings().getLocationName();
    }

    /**
     * Loads the current user's data from the local datastore the first time, which sends
     * DATA_LOAD_FINISHED; later calls only sync, when syncing is on. The server is checked again.
     */
    public void onResume() {
        UserData.loadCurrentUserData(false, null);
        new ServerChecker().execute();
    }

    public void onPause() {
        if (SCParseUser.currentUser() != null) {
            SCParseUser.currentUser().synchronizeTimerStop();
        }
    }

    //
    // Flags kept in the preferences
    //

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(owner);
    }

    public boolean getFOVsCreated() {
        return getPrefs().getBoolean(PREFS_FOVS_CREATED, false);
    }

    public void setFOVsCreated(boolean created) {
        getPrefs().edit().putBoolean(PREFS_FOVS_CREATED, created).commit();
    }

    public boolean getUserNotBackingUp() {
        return getPrefs().getBoolean(PREFS_USER_NOT_BACKING_UP, false);
    }

    public void setUserNotBackingUp(boolean notBackingUp) {
        getPrefs().edit().putBoolean(PREFS_USER_NOT_BACKING_UP, notBackingUp).commit();
    }

    //
    // User interface
    //

    public void showSpinner(boolean show) {
        if (activity != null) {
            activity.showActivity(show);
        }
    }

    /**
     * Without an activity the listener is called at once, as if OK had been pressed.
     */
    public void showAlert(String title, String message, DialogInterface.OnClickListener listener) {
        if (activity != null) {
            Utility.showAlert(activity, title, message, listener);
        } else if (listener != null) {
            listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    public void showAlertOKCancel(String title, String message, String okLabel, String cancelLabel, DialogInterface.OnClickListener listener) {
        if (activity != null) {
            Utility.showAlertOKCancel(activity, title, message, okLabel, cancelLabel, listener);
        } else if (listener != null) {
            listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    public void goToWebPortal() {
        URI portalURI = RemoteConfig.getWebPortalURLWithCurrentUsername(true);
        if (activity != null && portalURI != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(portalURI.toString())));
        }
    }

    // The LiveSky account screens are not part of this build: signing up and logging in are done
    // on the web portal.

    public void showModalLogin(String username, String title) {
        showAlert(title, String.format(getStringFromOwner(R.string.scparse_user_mustlogin_format), username), null);
    }

    public void doSignUpAlert() {
        showAlertOKCancel(getStringFromOwner(R.string.scparse_user_notsignedup), getStringFromOwner(R.string.scparse_user_signup_msg),
                getStringFromOwner(R.string.scparse_user_signup_button), getStringFromOwner(R.string.generic_app_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            goToWebPortal();
                        }
                    }
                });
    }

    public void showLostOpaqueCredentialsAlert(String username) {
        showAlert(getStringFromOwner(R.string.scparse_user_backupaccount_title), String.format(getStringFromOwner(R.string.scparse_user_lostcredentials_format), username), null);
    }

    public void showDamagedOpaqueCredentialsAlert(String username) {
        showAlert(getStringFromOwner(R.string.scparse_user_backupaccount_title), String.format(getStringFromOwner(R.string.scparse_user_damagedcredentials_format), username), null);
    }

    //
    // Errors
    //

    public void errorHandleFailure(String tag, String msg, Exception e) {
        if (e != null) {
            SCParseLog.w(tag, msg + " failed", e);
            if (e instanceof ParseException) {
                errorHandleParseError((ParseException) e);
            }
        }
    }

    public void errorHandleSuccessOrFailure(String tag, String msg, ParseException e) {
        if (e == null) {
            SCParseLog.i(tag, msg + " succeeded");
        } else {
            errorHandleFailure(tag, msg, e);
        }
    }

    /**
     * A rejected session token makes the current user log in again.
     */
    public void errorHandleParseError(ParseException e) {
        if (e.getCode() == ParseException.INVALID_SESSION_TOKEN && SCParseUser.currentUser() != null) {
            SCParseUser.currentUser().setHasInvalidToken(true);
        }
    }

    public boolean errorShouldStopSyncWithServer(ParseException e) {
        if (e == null) {
            return false;
        }
        switch (e.getCode()) {
        case ParseException.CONNECTION_FAILED:
        case ParseException.TIMEOUT:
        case ParseException.INVALID_SESSION_TOKEN:
        case ParseException.REQUEST_LIMIT_EXCEEDED:
            return true;
        default:
            return false;
        }
    }

    /**
     * A batch call reports several failures as one exception around an AggregateException.
     */
    public boolean errorRepresentsMultiple(ParseException e) {
        return e != null && e.getCause() instanceof AggregateException;
    }

    public boolean errorCanSyncWithServerLater(ParseException e) {
        if (e == null) {
            return false;
        }
        switch (e.getCode()) {
        case ParseException.CONNECTION_FAILED:
        case ParseException.TIMEOUT:
        case ParseException.REQUEST_LIMIT_EXCEEDED:
            return true;
        default:
            return false;
        }
    }

    /**
     * Asks the server whether it is up, off the main thread. Once it answers, the current user
     * logs in and syncs, as at the end of a data load.
     */
    private class ServerChecker extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... nothing) {
            return Utility.ping(server + "health", 2000);
        }

        @Override
        protected void onPostExecute(Boolean answers) {
            serverConnected = answers;
            if (answers && SCParseUser.currentUser() != null) {
                SCParseUser.currentUser().synchronizeWithServerOnStartup();
            }
        }
    }

}

/*
 * Extends the Parse user record with account states and account flows for the app. The states are
 * anonymous, opaque (random credentials), signed up (has an email) and verified. It also drives a
 * repeating sync timer. An anonymous user who signs up is first converted to an opaque user by
 * convertToOpaqueUserRetrying, then given an email and password through setEmailAndPassword. Most
 * flows that take a callback check their input, show spinners and alerts through the shared
 * SCParse instance, and call the callback only after the user dismisses the alert. loginFinish
 * records the sync time, restarts the timer and loads the user data, and each timer tick syncs
 * only while this object is still the current user.
 */
package com.norvelin.skysafari.scparse;

import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.norvelin.skysafari.R;
import com.norvelin.skysafari.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Registered under the Parse user class name, so users the Parse SDK creates for this app are
 * instances of this subclass.
 */
@ParseClassName("_User")
public class SCParseUser extends ParseUser implements SCParseObjectLogging {

    private static final String TAG_ANDROID_CLIENT = ".android";

    public static SCParseUser currentUser() {
        return SCParseUserMgr.inst().currentUser();
    }

    public static final String KEY_CLIENTS = "clients";
    public static final String KEY_MEMBERLEVEL = "memberLevel";
    public static final String KEY_EMAILVERIFIED = "emailVerified";

    /**
     * Seconds, as returned by Utility.currentTimeInSeconds; 0 makes the next timer tick treat a
     * sync as overdue.
     */
    private double lastSynchronizeTime = 0;
    /**
     * Seconds between timer ticks, chosen in synchronizeTimerStart: 60 for signed-up users, 300
     * otherwise.
     */
    private double syncFrequency;
    private boolean hasInvalidToken = false;
    /**
     * Guards the timer: the Runnable returns without reposting once this is false, and start and
     * stop test it so the task is never posted twice.
     */
    private boolean syncTimerRunning = false;

    private Handler syncTimer = null;
    private Runnable syncTimerTask = null;

    /**
     * Created eagerly with this user as owner; most methods here use the field directly, and only
     * getUserData recreates it when it is null.
     */
    private UserData userData = new UserData(this);

    //
    // Private methods
    //

    void addAppIDToClientsArray() {
        // The contains check keeps the clients field from being marked changed when the id is
        // already there, so a save does not resend it; addUnique would skip a duplicate anyway.
        ArrayList<String> clients = (ArrayList<String>)get(KEY_CLIENTS);
        if (clients == null || !clients.contains("com.norvelin.skysafari5.android")) {
            Log.d("SCParse/....LOGIN", "appId = " + "com.norvelin.skysafari5.android");
            addUnique(KEY_CLIENTS, "com.norvelin.skysafari5.android");
        }
    }


    //
    // Public getters and setters
    //

    public boolean getHasInvalidToken() {
        return hasInvalidToken;
    }

    public void setHasInvalidToken(boolean value) {
        hasInvalidToken = value;
    }

    public boolean getLocalDataLoadAttempted() {
        // True once a local load has finished either way, whether data was found or the store held
        // none.
        return userData.isLoaded() || userData.hasNoData();
    }

    public String getMemberLevel() {
        // The basic level string is returned when the record is not fetched or the stored level is
        // null or empty.
        String defaultVal = SCParse.inst().getStringFromOwner(R.string.scparse_user_level_basic);
        if (!isDataAvailable()) { return defaultVal; }
        String val = getString(KEY_MEMBERLEVEL);
        if (val == null || val.length() < 1) { return defaultVal; }
        return val;
    }

    public UserData getUserData() {
        if (userData == null) { userData = new UserData(this); }
        return userData;
    }

    private String getVerificationEmailMessage() {
        String fmt = SCParse.inst().getStringFromOwner(R.string.scparse_user_emailverification_format);
        return String.format(fmt, getEmail());
    }

    public String getVerifiedText() {
        if (isVerified()) {
            return SCParse.inst().getStringFromOwner(R.string.scparse_user_emailverification_yes);
        } else {
            return SCParse.inst().getStringFromOwner(R.string.scparse_user_emailverification_no);
        }
    }

    //
    // Public methods -- logging
    //

    public boolean isAnonymous() {
        // An unsaved user (no objectId yet) counts as anonymous, as does one linked to Parse's
        // anonymous auth.
        return getObjectId() == null || getObjectId().length() == 0 || ParseAnonymousUtils.isLinked(this);
    }

    public boolean isOpaque() {
        if (isAnonymous()) { return false; }
        if (isSignedUp()) { return false; }
        if (!isDataAvailable()) { return false; }
        // Opaque means saved, not anonymous, with no email but a username: the state
        // convertToOpaqueUserRetrying leaves behind.
        return getUsername() != null && getUsername().length() > 0;
    }

    public boolean isSignedUp() {
        if (isAnonymous()) { return false; }
        if (!isDataAvailable()) { return false; }
        return getEmail() != null && getEmail().length() > 0;
    }

    public boolean isVerified() {
        if (!isSignedUp()) { return false; }
        if (!isDataAvailable()) { return false; }
        // getBoolean returns false when the field is absent, so a user whose verified flag was
        // never set reads as unverified.
        return getBoolean(KEY_EMAILVERIFIED);
    }

    public boolean mustReauthenticate() {
        // Any one of the three conditions forces a new login: the flag set through
        // setHasInvalidToken, no session token, or the SDK reporting the user is not
        // authenticated.
        return hasInvalidToken || getSessionToken() == null || !isAuthenticated();
    }

    //
    // Public methods
    //

    void changeEmail(String email, final SaveCallback saveCallback) {
        String alertTitle = SCParse.inst().getStringFromOwner(R.string.scparse_user_cantchangeemail_title);
        String errorString = null;
        // Two rejections: an empty address, or one equal to the current email ignoring case, since
        // setEmailAndPassword lowercases it anyway.
        if (email == null || email.length() == 0) {
            errorString = SCParse.inst().getStringFromOwner(R.string.scparse_user_entervalidemail);
        } else if (getEmail() != null && email.equalsIgnoreCase(getEmail())) {
            errorString = SCParse.inst().getStringFromOwner(R.string.scparse_user_sameemail);
        }
        if (errorString != null) {
            final ParseException e = new ParseException(ParseException.INVALID_EMAIL_ADDRESS, errorString);
            SCParse.inst().showAlert(alertTitle, errorString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { saveCallback.done(e); }
                });
            return;
        }

        // A null password makes setEmailAndPassword keep the current password and re-store the
        // saved one with the new address.
        setEmailAndPassword(email, null, alertTitle, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    SCParse.inst().showAlert(SCParse.inst().getStringFromOwner(R.string.scparse_user_emailchanged_title),
                            getVerificationEmailMessage(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { saveCallback.done(null); }
                    });
                } else {
                    saveCallback.done(e);
                }
            }
        });
    }

    public void convertToOpaqueUserRetrying(final int retryCount, final SignUpCallback signUpCallback) {
        // Random UUIDs serve as both username and password, so the account needs no user input;
        // the pair is stored through Credentials only after sign-up succeeds.
        final String username = UUID.randomUUID().toString();
        final String password = UUID.randomUUID().toString();
        setUsername(username);
        setPassword(password);
        addAppIDToClientsArray();

        // The empty ACL with access for the current user means objects created from now on are
        // readable and writable only by this user.
        ParseACL.setDefaultACL(new ParseACL(), true);

        signUpInBackground(new SignUpCallback() {
            @Override
            public void done(final ParseException e) { // With probability 1.0e-15ish, our new credentials may not be unique
                if (e != null) {
                    // Each retry draws new UUIDs. Starting from 3, calls run with counts 3, 2, 1
                    // and 0, so four attempts in all before USERNAME_TAKEN is passed to the
                    // callback.
                    if (e.getCode() == ParseException.USERNAME_TAKEN && retryCount > 0) {
                        convertToOpaqueUserRetrying(retryCount - 1, signUpCallback);
                        return;
                    }
                    SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "signing up " + toLogName(), e);
                    signUpCallback.done(e);
                    return;
                } else {
                    hasInvalidToken = false;
                    Credentials.setUsernameAndPassword(username, password);
                    SCParseLog.i("SCParse/....LOGIN", "converted unsaved user to " + toLogName());
                    // The signed-up user is pinned to the local datastore so it can be restored
                    // offline; the callback receives the pin result, not the sign-up result.
                    pinInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            SCParse.inst().errorHandleFailure("SCParse/....LOGIN", "pinning " + toLogName(), e);
                            signUpCallback.done(e);
                            return;
                        }
                    });
                }
            }
        });
    }

    public void loadLocalData(CountCallback countCallback) {
        userData.loadLocalDataIfItExists(countCallback);
    }

    public void loginFinish() {
        SCParseLog.i("SCParse/....LOGIN", toLogName() + " finished login");

        // Set default ACL for any objects created while this is the current user
        ParseACL.setDefaultACL(new ParseACL(), true);

        // Stamping the time first means the immediate tick run by synchronizeTimerRestart finds no
        // sync due, so the load below is not duplicated by a periodic sync.
        synchronizeTimeSetToNow();
        synchronizeTimerRestart();
        // The empty callback discards the result; any failures are handled inside UserData.
        userData.loadAndSyncWithServer(false, new CountCallback() {
            public void done(int cnt, ParseException e) { }});
    }

    public void resendVerificationEmail(final SaveCallback resultCallback) {
        String title = SCParse.inst().getStringFromOwner(R.string.scparse_user_cantsendverification_title);
        // Opaque and anonymous users have no email to verify, so the alert reports EMAIL_MISSING
        // once dismissed.
        if (!isSignedUp()) {
            final String msg = SCParse.inst().getStringFromOwner(R.string.scparse_user_notsignedup);
            SCParse.inst().showAlert(title, msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The result callback is optional here, unlike in the other flows.
                    if (resultCallback != null) {
                        resultCallback.done(new ParseException(ParseException.EMAIL_MISSING, msg));
                    }
                }
            });
            return;
        }

        SCParse.inst().showSpinner(true);
		// The cloud function takes one parameter, the current email; the double-brace initializer
		// builds the map as an anonymous HashMap subclass.
		ParseCloud.callFunctionInBackground("ResendVerifyEmail", new HashMap<String, String>() {{
            put("email", getEmail()); }},
			new FunctionCallback<String>() {
                @Override
				public void done(String result, final ParseException e) {
					SCParse.inst().showSpinner(false);
					String title, msg;
					if (e == null) {
						title = SCParse.inst().getStringFromOwner(R.string.scparse_user_emailsent_title);
						msg = getVerificationEmailMessage();
					} else {
						// On failure the title names the address and the body is the server's
						// message.
						title = String.format(SCParse.inst().getStringFromOwner(R.string.scparse_user_cantsendemail_format), getEmail());
						msg = e.getLocalizedMessage();
					}
                    SCParse.inst().showAlert(title, msg, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (resultCallback != null) {
                                resultCallback.done(e);
                            }
                        }
                    });
				}
			});
        return;
    }

    public void setEmailAndPassword(String email, final String password, final String handleErrorsWithTitle, final SaveCallback saveCallback) {
        // Email and username are both set to the lowercased address, so later logins by email
        // match the username whatever case was typed.
        final String lowercaseEmail = email.toLowerCase();
        setEmail(lowercaseEmail);
        setUsername(lowercaseEmail);
        // Null or empty password leaves the stored password unchanged, which is how changeEmail
        // reuses this method.
        if (password != null && password.length() > 0) {
            setPassword(password);
        }
        SCParse.inst().showSpinner(true);
        addAppIDToClientsArray();

        saveInBackground(new SaveCallback() {
            @Override
            public void done(final ParseException e) {
                SCParse.inst().showSpinner(false);
                if (e == null) {
                    if (password != null && password.length() > 0) {
                        Credentials.setUsernameAndPassword(lowercaseEmail, password);
                    } else {
                        // With no new password the saved one, if any, is paired with the new
                        // address so stored credentials keep matching the account.
                        String pw = Credentials.getPassword(); // Just email change; assume reused password
                        if (pw != null && pw.length() > 0) {
                            Credentials.setUsernameAndPassword(lowercaseEmail, pw);
                        }
                    }
                    saveCallback.done(null);
                    return;
                }
                // revert drops the unsaved email, username and password changes, so the local
                // object matches the server again after a failed save.
                revert();

                String msg = e.getLocalizedMessage();
                // Taken username or email both show the same message, because the username is the
                // email. An invalid session token is also passed to the shared error handler, but
                // the alert then shows the server's message.
                if (e.getCode() == ParseException.USERNAME_TAKEN || e.getCode() == ParseException.EMAIL_TAKEN) {
                    msg = SCParse.inst().getStringFromOwner(R.string.scparse_user_emailinuse);
                } else if (e.getCode() == ParseException.USERNAME_MISSING) {
                    msg = SCParse.inst().getStringFromOwner(R.string.scparse_user_entervalidemail);
                } else if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                    SCParse.inst().errorHandleParseError(e);
                }
                SCParse.inst().showAlert(handleErrorsWithTitle, msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { saveCallback.done(e); }});
            }
        });
    }

    public void signUpWithEmailAndPassword(final String email, final String password, final String passwordConfirmation, final SaveCallback saveCallback) {
        String alertTitle = SCParse.inst().getStringFromOwner(R.string.scparse_user_cantchangeemail_title);
        String errorString = null;
        int errorCode = 0;
        // Checks run in order. Example: password "abc" with an empty confirmation passes the
        // second test, because only one field is empty, and fails the third as a mismatch.
        if (email == null || email.length() == 0) {
            alertTitle= SCParse.inst().getStringFromOwner(R.string.scparse_user_emailmissing_title);
            errorString = SCParse.inst().getStringFromOwner(R.string.scparse_user_emailmissing);
            // Any input error reaches the callback as a ParseException with this code and the
            // alert text as its message.
            errorCode = 125;
        } else if ((password == null || password.length() == 0) && (passwordConfirmation == null || passwordConfirmation.length() == 0)) {
            alertTitle= SCParse.inst().getStringFromOwner(R.string.scparse_user_passwordmissing_title);
            errorString = SCParse.inst().getStringFromOwner(R.string.scparse_user_passwordmissing);
            errorCode = ParseException.PASSWORD_MISSING;
        } else if (password == null || passwordConfirmation == null || !password.equals(passwordConfirmation)) {
            alertTitle= SCParse.inst().getStringFromOwner(R.string.scparse_user_passwordmismatch_title);
            errorString = SCParse.inst().getStringFromOwner(R.string.scparse_user_passwordmismatch);
            errorCode = ParseException.PASSWORD_MISSING; // No code for mismatched passwords
        }
        if (errorString != null) {
            final ParseException e = new ParseException(errorCode, errorString);
            SCParse.inst().showAlert(alertTitle, errorString, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) { saveCallback.done(e); }});
            return;
        }
        final String finalErrorTitle = SCParse.inst().getStringFromOwner(R.string.scparse_user_signupfailed_title);

        // Only a saved, non-anonymous user can take an email and password, so an anonymous one is
        // first given opaque credentials with three retries.
        if (isAnonymous()) { // Change to opaque user while showing spinner
            SCParse.inst().showSpinner(true);
            convertToOpaqueUserRetrying(3, new SignUpCallback() {
                @Override
                public void done(final ParseException e) {
                    if (e == null) {
                        // After a successful conversion the user has an objectId and is no longer
                        // anonymous, so this re-entry skips this branch and goes on to set the
                        // email and password. The spinner shown above is hidden before the re-entry
                        // shows its own, or on the error path.
                        SCParse.inst().showSpinner(false);
                        SCParseUser.this.signUpWithEmailAndPassword(email, password, passwordConfirmation, new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                SCParse.inst().showSpinner(false);
                                saveCallback.done(e);
                            }});
                    } else {
                        SCParse.inst().showSpinner(false);
                        SCParse.inst().showAlert(finalErrorTitle, e.getLocalizedMessage(), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { saveCallback.done(e); }});
                    }
                }});
            return;
        }

        // Reset here as well so objects created after sign-up still default to owner-only access.
        ParseACL.setDefaultACL(new ParseACL(), true);

        setEmailAndPassword(email, password, finalErrorTitle, new SaveCallback(){
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    String title = SCParse.inst().getStringFromOwner(R.string.scparse_user_signup_thankyou_title);
                    // Sign-up success shows the verification notice; the callback gets null only
                    // after the user dismisses it.
                    SCParse.inst().showAlert(title, getVerificationEmailMessage(), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { saveCallback.done(null); }});
                } else {
                    saveCallback.done(e);
                }
            }});
    }


    //
    // Public methods -- caching, server synchronization
    //


    public void synchronizeLocallyOnStartup() {
        // Listeners for an already loaded user are told at once, before the local reload below
        // starts.
        if (userData.isLoaded()) {
            userData.callDataListenersForKey(UserData.DATA_LOAD_FINISHED);
        }
        loadLocalData(new CountCallback() {
            @Override
            public void done(int cnt, ParseException e) {
                // The server step runs whatever the local load returned; its own guards decide
                // whether anything happens.
                synchronizeWithServerOnStartup();
            }});
    }

    public void synchronizeTimeReset() {
        lastSynchronizeTime = 0;
    }

    public void synchronizeTimeSetToNow() {
        this.lastSynchronizeTime = Utility.currentTimeInSeconds();
    }

    public void synchronizeTimerRestart() {
        synchronizeTimerStop();
        synchronizeTimerStart();
    }

    public void synchronizeTimerStart() {
        // Signed-up users sync every minute, others every five minutes; the value is picked on
        // each start, so a restart after signing up changes the period.
        if (isSignedUp()) {
            syncFrequency = 60.0;
        } else {
            syncFrequency = 300.0;
        }

        if (syncTimer == null) {
            // new Handler() binds to the calling thread's Looper, so the first start must run on a
            // thread that has one, normally the main thread.
            syncTimer = new Handler();
            // The task keeps this instance, not whoever is current, and stops itself once another
            // user has taken over.
            final SCParseUser me = this;
            syncTimerTask = new Runnable() {
                @Override
                public void run() {
                    if (!syncTimerRunning) {
                        return;
                    } else if (me == SCParseUser.currentUser()) {
                        // Example: with lastSynchronizeTime 0 any tick syncs; after loginFinish at
                        // time T and a 60-second period, the tick at T+60 does not, since the test
                        // is strictly greater.
                        if (Utility.currentTimeInSeconds() > lastSynchronizeTime + syncFrequency) {
                            me.synchronizePeriodically(null);
                        }
                        // The next tick is posted in milliseconds: 60.0 seconds becomes 60000,
                        // 300.0 becomes 300000.
                        syncTimer.postDelayed(syncTimerTask, (int)(syncFrequency * 1000));
                    } else {
                        me.synchronizeTimerStop();
                    }
                }
            };
        }

        if (!syncTimerRunning) {
            syncTimerRunning = true;
            // The first tick runs at once on the calling thread rather than after one period.
            syncTimerTask.run();
        }
    }

    public void synchronizeTimerStop() {
        if (syncTimerRunning) {
            // Removing the pending post and clearing the flag both matter: the flag alone stops a
            // tick only when it runs, and the removal alone would not cover a tick already
            // running.
            syncTimer.removeCallbacks(syncTimerTask);
            syncTimerRunning = false;
        }
    }

    public void synchronizeWithServerOnStartup() { // Server data load
        if (!SCParse.inst().isInitialized()) { return; }
        // A running timer means loginFinish has already run for this user, so the startup login is
        // skipped.
        if (syncTimerRunning) { return; }
        if (!SCParse.inst().isParseServerConnected()) { return; }
        if (!getLocalDataLoadAttempted()) { return; }
        if (this != currentUser()) { return; }

        // Startup sync is a login attempt plus a remote config refresh, done only for the current
        // user once local data has been tried.
        SCParseUserMgr.inst().autoLogin();
        RemoteConfig.updateCurrentConfigFromRemote();
    }

    /**
     * Receives a null callback from the timer. Guards run in order, so a user whose local data was
     * never loaded gets a local load this tick instead of a server sync.
     */
    private void synchronizePeriodically(final CountCallback countCallback) {
        // Don't sync if token is invalid
        // Don't sync if autoLoginManager is busy
        // Don't sync if Login Manager is busy
        // Don't sync if user is not using LiveSky services
        if (SCParseUserMgr.inst().autoLoggingIn()) {
            SCParseLog.i("SCParse/.....DATA", "Not synchronizing " + toLogName() + " because autologin is occurring");
        } else if (SCParse.inst().isLiveSkyAccountLoginOpen()) {
            SCParseLog.i("SCParse/.....DATA", "Not synchronizing " + toLogName() + " because Login screen is open");
        } else if (!getLocalDataLoadAttempted()) {
            loadLocalData(countCallback);
        } else if (SCParse.inst().getUserNotBackingUp()) {
            SCParseLog.i("SCParse/.....DATA", "Not synchronizing " + toLogName() + " because user is not backing up data to LiveSky");
        } else if (!SCParse.inst().isParseServerConnected()) {
            SCParseLog.i("SCParse/.....DATA", "Not synchronizing " + toLogName() + " because there is no server connection");
        } else if (userData.isLoading() || (!mustReauthenticate() && !isAnonymous())) {
            userData.loadAndSyncWithServer(false, countCallback);
        } else {
            SCParseLog.i("SCParse/.....DATA", "Not synchronizing " + toLogName() + " because user must log in again");
            // Only the current user starts an auto-login, so a stale instance cannot log the app
            // in again.
            if (currentUser() == this) {
                SCParseUserMgr.inst().autoLogin();
            }
        }
    }

    @Override
    public String toLogName() {
        // Example: an unsaved user with data available and no email reads "Anonymous User
        // (unsaved)", because isAnonymous treats a missing objectId as anonymous.
        String oid = (getObjectId() != null && getObjectId().length() > 0) ?
                getObjectId() : "(unsaved)";
        // Unfetched is tested first because the state checks below read fields that are not loaded
        // yet.
        if (!isDataAvailable()) {
            return "Unfetched User " + oid;
        } else if (isSignedUp()) {
            return "User " + getEmail() + " (" + oid + ")";
        } else if (isOpaque()) {
            return "Opaque User " + oid + " (username: " + getUsername() + ")";
        } else if (isAnonymous()) {
            return "Anonymous User " + oid;
        } else {
            return "User of unspecified type " + oid;
        }
    }
}

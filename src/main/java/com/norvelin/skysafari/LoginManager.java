/*
 * Keeps one login session with a remote session server as static state shared by the whole app.
 * initialize must run first: it sets the sid from the edition flags, loads the saved alias
 * settings, creates the listener list and ends any session left by an earlier run. execute posts a
 * command, sending alias and sid as form fields when no session is held and the session cookie
 * otherwise, and takes a new session ID from Set-Cookie headers. Apart from the reload in
 * initialize, the ID changes only through setSessionID, which notifies listeners and saves it to
 * preferences.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginManager
{
    static final String TAG = "LoginManager";

    private static final String SET_COOKIE = "Set-Cookie";
	private static final String SESSION_ID = "_session_id"; // session cookie name

	// server session commands
	static final String START_SESSION = "start";
	static final String VALIDATE_SESSION = "check";
	static final String REFRESH_SESSION = "refresh";
	static final String END_SESSION = "end";

	/**
	 * Status markers looked for in the first response line; execute clears the session when that
	 * line contains SESSION_ENDED or SESSION_INVALID, and passes everything else to the caller
	 * unchanged.
	 */
	static final String SESSION_STARTED = "SESSION_STARTED";
	static final String SESSION_VALID = "SESSION_VALID";
	static final String SESSION_REFRESHED = "SESSION_REFRESHED";
	static final String SESSION_ENDED = "SESSION_ENDED";
	static final String SESSION_INVALID = "SESSION_INVALID";
	static final String NO_SUCH_CONSUMER = "NO_SUCH_CONSUMER";
	static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";
	static final String LICENSE_NOT_YET_VALID = "LICENSE_NOT_YET_VALID";
	static final String TOO_MANY_SESSIONS_FOR_CONSUMER = "TOO_MANY_SESSIONS_FOR_CONSUMER";

    private static final boolean USE_DEBUG_SERVER = false;

    static final String STARRY_NIGHT_SESSION_ID_KEY = "StarryNightSessionID";
    static final String STARRY_NIGHT_ALIAS_KEY = "StarryNightAlias";
    static final String STARRY_NIGHT_REMEMBER_ALIAS_KEY = "StarryNightRememberAlias";

    private static final String SID = "sid"; // the student id of this app
    private static final String ALIAS = "alias";
    /**
     * Set at the end of initialize so later calls do nothing; until initialize runs loginListeners
     * is null, so listener calls and session changes need it first.
     */
    private static boolean initialized;
    /**
     * Current session cookie value, null when logged out; when set, execute sends it as a Cookie
     * header in place of the form fields.
     */
    private static String sessionID;

    private static boolean rememberAlias;
    private static String alias;
    /**
     * Empty unless initialize or setSid sets it; posted with the alias while no session is held.
     */
    private static String sid = "";    // string for student id
    private static ArrayList<LoginListener> loginListeners;

    /**
     * The list allows duplicates, so a listener added twice is notified twice and needs two
     * removals.
     */
    public static void addLoginListener(LoginListener listener)
    {
        loginListeners.add(listener);
    }

    /**
     * Executes the given StarryNight server command, such as start session,
     *      confirm session, end session, etc.
     * @param command The server command to execute.
     * @return The first line of the server's response, or an error message.
     */
    public static String execute(String command)
    {
        Log.d(TAG, "executing = " + command);
        HttpResponse resp = null;
        String responseString;

        // if the user is starting a session we're going to forget the old session
        if (command.equals(START_SESSION))
            setSessionID(null);

        // temporarily relax the thread policy so the request may run on the calling thread
        StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
        // A builder with nothing enabled gives a policy with no checks, so the blocking network
        // call is not flagged on this thread; the saved policy is set back after the request.
        StrictMode.setThreadPolicy((new StrictMode.ThreadPolicy.Builder()).build());

        try
        {
            // create a client and post message to server, using the command in the URL
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("https://accounts.example/api/sessions/" + command);

            // A start command always takes this branch, since the ID was cleared just above.
            if (sessionID == null)
            {
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair(ALIAS, alias));
                nameValuePairs.add(new BasicNameValuePair(SID, sid));
                UrlEncodedFormEntity params = new UrlEncodedFormEntity(nameValuePairs);
                httppost.setEntity(params);
            }
            else
                httppost.addHeader("Cookie", String.format("%s=%s", SESSION_ID, sessionID));

            // Execute HTTP Post Request
            resp = httpclient.execute(httppost);

            // the server may send a session ID cookie, so update it
            Header[] headers = resp.getHeaders(SET_COOKIE);
            // The inner break stops at the first SESSION_ID element; the check below ends the
            // header loop after the first header once any ID is held, whether just set or already
            // present. With no matching cookie the ID stays as it was.
            for (int i = 0; i < headers.length; i++)
            {
                HeaderElement[] elements = headers[i].getElements();

                for (int j = 0; j < elements.length; j++)
                {
                    if (elements[j].getName().equals(SESSION_ID)) {
                        setSessionID(elements[j].getValue());// set the cookie to the new value
                        break;
                    }
                }
                if (sessionID != null)
                    break;
            }

            // read the first line of the response
            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            // Only the first line is returned, e.g. a body whose first line is SESSION_STARTED
            // yields just that string; contains below also matches a marker inside a longer line.
            responseString = reader.readLine();
            reader.close();

            // if the response is ended, or invalid, clear session
            if (responseString.contains(SESSION_ENDED) || responseString.contains(SESSION_INVALID))
                setSessionID(null);
        }
        catch (IOException e)
        {
            int code = -1;

            if (resp != null)
                resp.getStatusLine().getStatusCode();

            // The three resources are joined into one format string and filled with code, so the
            // caller gets readable failure text instead of a server reply.
            responseString = String.format(SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed1)
                    + SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed2)
                    + SkySafariActivity.currentInstance.getString(R.string.starrynightedu_licensefailed3), code);
        }

        // restore the original thread policy
        StrictMode.setThreadPolicy(oldPolicy);

        Log.d(TAG, "response string = " + responseString);
        return responseString;
    }

    /**
     * Runs its body once per process. The sid follows the first edition flag set, in the order
     * shown, and stays empty if none is.
     */
    public static void initialize()
    {
        if (!initialized)
        {
            if (CommonActivity.STARRY_NIGHT_HS)
                sid = "4";

            else if (CommonActivity.STARRY_NIGHT_MS)
                sid = "5";

            else if (CommonActivity.STARRY_NIGHT_COL)
                sid = "6";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            alias = prefs.getString(STARRY_NIGHT_ALIAS_KEY, null);
            rememberAlias = prefs.getBoolean(STARRY_NIGHT_REMEMBER_ALIAS_KEY, false);
            // Created before the stale-session cleanup below, because execute may call
            // setSessionID, which loops over this list.
            loginListeners = new ArrayList<>();

            // end any session left over from a previous run
            sessionID = prefs.getString(STARRY_NIGHT_SESSION_ID_KEY, null);
            // A stored ID means an earlier run left its session open; it is loaded first so the
            // end command sends it as the cookie, and the key is removed whether or not the server
            // confirms.
            if (sessionID != null)
            {
                Log.d(TAG, "clearing stored sessionID");
                execute(END_SESSION);

                // get the prefs editor
                SharedPreferences.Editor editor = prefs.edit();

                // remove the stored sessionID
                editor.remove(STARRY_NIGHT_SESSION_ID_KEY);
                editor.commit();
            }

            initialized = true;
        }
    }

    public static String getAlias()
    {
        return alias;
    }

    public static boolean getRememberAlias()
    {
        return rememberAlias;
    }

    public static void removeLoginListener(LoginListener listener)
    {
        loginListeners.remove(listener);
    }

    /**
     * Always updates the alias in memory but saves it only while remember is on, so only then does
     * initialize restore it on a later run.
     */
    public static void setAlias(String alias)
    {
        LoginManager.alias = alias;

        if (rememberAlias)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(STARRY_NIGHT_ALIAS_KEY, alias);
            editor.commit();
        }

    }

    /**
     * Saves the flag at once; turning it off also deletes the saved alias while keeping the one in
     * memory.
     */
    public static void setRememberAlias(boolean rememberAlias)
    {
        LoginManager.rememberAlias = rememberAlias;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(STARRY_NIGHT_REMEMBER_ALIAS_KEY, rememberAlias);
        if (!rememberAlias)
            editor.remove(STARRY_NIGHT_ALIAS_KEY);

        editor.commit();
    }

    private static void setSessionID(String sessionID)
    {
        String oldSessionID = LoginManager.sessionID;
        LoginManager.sessionID = sessionID;
        // True only when the value really differs, null included: null to null or abc to abc
        // changes nothing, while abc to null notifies listeners and stores null.
        boolean sessionChanged = (oldSessionID != null && !oldSessionID.equals(sessionID)) ||
                (sessionID != null && !sessionID.equals(oldSessionID));

        if (sessionChanged)
        {
            // notify listeners of changed login status
            for (LoginListener listener : loginListeners)
                listener.loginChanged();

            // update storage

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SkySafariActivity.currentInstance);
            SharedPreferences.Editor editor = prefs.edit();
            // A null ID removes the key, as SharedPreferences treats a null string like remove.
            editor.putString(STARRY_NIGHT_SESSION_ID_KEY, sessionID);
            Log.d(TAG, "Storing sessionID");
            editor.commit();
        }
    }

    public static String getSid() {
        return sid;
    }

    /**
     * A later first call to initialize replaces this only when an edition flag is set.
     */
    public static void setSid(String sidKey) {
        sid = sidKey;
    }

    /**
     * Checks only the locally held ID and does not contact the server.
     */
    public static boolean isLoggedIn() {
        return sessionID != null;
    }


    /**
     * Called from setSessionID on every change of the session ID, including when it is cleared.
     */
    interface LoginListener
    {
        void loginChanged();
    }
}

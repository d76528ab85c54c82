/*
 * Sets up process-wide state when the app process starts. attachBaseContext records the default
 * locale once; onCreate stores the instance for getAppContext, loads the native skychart library,
 * sets the edition flags, name and ID from the package name, then starts OneSignal push, Flurry
 * analytics and SCParse when configured. retrieveStringCpp maps raw text to a localised string: on
 * first use it builds a table from every R.string resource whose name starts with cpp_, then looks
 * the text up under a key made by javaStringUid.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.onesignal.OneSignal;
import com.norvelin.skysafari.scparse.SCParse;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

public class MyApplication extends MultiDexApplication implements FlurryAgentListener
{
    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static MyApplication instance;
    /**
     * Captured once, on the first attachBaseContext, before onCreate runs.
     */
    private static Locale systemLocale;
    private static final String TAG = "MyApplication";

    public static MyApplication getAppContext()
    {
        return instance;
    }

    public static Locale getSystemLocale()
    {
        return systemLocale;
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // remember the system's default locale
        if (systemLocale == null)
            systemLocale = Locale.getDefault();

        Log.d(TAG, "attachBaseContext");
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set right after super.onCreate so getAppContext works for everything called below.
        MyApplication.instance = this;

        Log.d(TAG, "onCreate: " );
        checkAppFlavor();

        // Push setup runs only when the build supports push and a non-empty app ID is configured.
        if (SkySafariActivity.hasPush())
        {
            if (SkySafariActivity.getOneSignalApplicationId().length() > 0)
            {
                OneSignal.setLogLevel(OneSignal.LOG_LEVEL.ERROR, OneSignal.LOG_LEVEL.NONE);
                OneSignal.initWithContext(this);
                OneSignal.setAppId(SkySafariActivity.getOneSignalApplicationId());
            }
        }

        String FLURRY_KEY = SkySafariActivity.flurryApplicationKey();

        // An empty key skips analytics; this class is passed as listener so the agent can call
        // onSessionStarted.
        if (FLURRY_KEY.length() > 0)
            new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withListener(this)
                .build(this, FLURRY_KEY);

        SCParse.onCreate(this);
    }

    /**
     * Allocates the scroll-position arrays and loads the native library, then picks the edition
     * from the package name. Checks run in turn and the first match sets one flag, name and ID,
     * with done blocking the rest; an unknown package sets no flag and leaves appName and appID
     * unchanged.
     */
    private void checkAppFlavor() {
        CommonActivity.subSearchTopForBuiltInLists = new int[20];
        CommonActivity.subSearchScrollPointsForBuiltInLists = new int[20];

        CommonActivity.subSearchTopForObsLists = new int[256];
        CommonActivity.subSearchScrollPointsForObsLists = new int[256];

        System.out.println("loading skychart shared library.");
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found, which
        // aborts onCreate.
        System.loadLibrary( "skychart" );

        String packageName = getPackageName();
        boolean done=false;

        if (packageName.equals("com.norvelin.skysafari5")) {
            done = true;
            CommonActivity.SKY_SAFARI_LITE = true;
            CommonActivity.appName = "SkySafari";
            CommonActivity.appID=1;
        }

        if (!done && packageName.equals("com.norvelin.skysafari6plus")) {
            done = true;
            CommonActivity.SKY_SAFARI_PLUS = true;
            CommonActivity.appName = "SkySafari Plus";
            CommonActivity.appID=2;
        }

        if (!done && packageName.equals("com.norvelin.skysafari6pro")) {
            done = true;
            CommonActivity.SKY_SAFARI_PRO = true;
            CommonActivity.appName = "SkySafari Pro";
            CommonActivity.appID=3;
        }

        if (!done && packageName.equals("com.norvelin.plutosafari")) {
            done = true;
            CommonActivity.PLUTO_SAFARI = true;
            CommonActivity.appName = "Pluto Safari";
            CommonActivity.appID=11;
        }

        if (!done && packageName.equals("com.celestron.skyportal")) {
            done = true;
            CommonActivity.SKY_PORTAL = true;
            CommonActivity.appName = "Celestron SkyPortal";
            CommonActivity.appID=7;
        }

        if (!done && packageName.equals("com.oriontelescopes.starseek6")) {
            done = true;
            CommonActivity.STAR_SEEK = true;
            CommonActivity.appName = "StarSeek 6";
            CommonActivity.appID=12;
        }

        if (!done && packageName.equals("com.meade.stellaaccess")) {
            done = true;
            CommonActivity.STELLA_ACCESS = true;
            CommonActivity.appName = "Stella Access";
            CommonActivity.appID=13;
        }

        // SkyWeek
        if (!done && packageName.equals("com.skyandtelescope.skyweek12")) {
            done = true;
            CommonActivity.SKY_WEEK = true;
            CommonActivity.appName = "SkyWeek";
            CommonActivity.appID=4;
        }

        if (!done && packageName.equals("com.celestron.skybox")) {
            done = true;
            CommonActivity.SKY_BOX = true;
            CommonActivity.appName = "StarSense Explorer";
            CommonActivity.appID=6;
        }

        // Set for every package, apart from the edition match.
        CommonActivity.FOR_CHROME = Build.MANUFACTURER.equals("chromium");
    }

    //string resources for text xyz are named cpp_<sanitized xyz>_<hash>
    private static final String noSpecialChars(String s) {
        // Order matters: positional markers like %1$ are replaced before the bare %, and each
        // other symbol becomes a word, e.g. "Hello, world." becomes Hellocomma_worlddot.
        return s
                .replace("%1$", "percent")
                .replace("%2$", "percent")
                .replace("%3$", "percent")
                .replace("%4$", "percent")
                .replace("%5$", "percent")
                .replace("%6$", "percent")
                .replace("%7$", "percent")
                .replace("%8$", "percent")
                .replace("%9$", "percent")
                .replace("%", "percent")
                .replace(".", "dot")
                .replace("+", "plus")
                .replace("º", "degree")
                .replace(",", "comma")
                .replace(" ", "_")
                .replace("&", "amp")
                .replace(";", "period")
                .replace("\"", "doublequote")
                .replace("\\", "backslash")
                .replace("/", "slash")
                .replace("'", "singlequote")
                .replace("\n", "newline")
                .replace("\t", "tab");
    }

    /**
     * Keeps only ASCII letters, digits and underscores of the sanitized text and appends the
     * absolute hash of the whole sanitized text; texts that sanitize alike map to the same key.
     */
    private static final String javaStringUid(String s)
    {
        String t = noSpecialChars(s);

        String uid = "";
        String mask = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_";

        for (int i=0; i<t.length(); i++) {
            String ch = t.substring(i, i+1);
            if (mask.contains(ch)) {
                uid += ch;
            }
        }
        return "cpp_" + uid + "_" + Math.abs(t.hashCode());
    }

    /**
     * Listener callback from the analytics agent registered in onCreate; it only logs.
     */
    public void onSessionStarted() {
        Log.i("MyApplication", "Flurry session started");
        // session is active
    }

    private static HashMap<String,Integer> stringsCppLocalised = new HashMap<>();
    /**
     * Resource field name to translated text; filled on the first retrieveStringCpp call.
     */
    private static HashMap<String,String> cpp_hashToTranslationMap = new HashMap<>();

    public static String retrieveStringCpp(String text) {
        // The scan runs whenever the map is empty, so with no cpp_ resources it runs again on each
        // call.
        if (cpp_hashToTranslationMap.size() == 0) {
            for(Field f: R.string.class.getFields()){
                if (f.getName().startsWith("cpp_")) {
                    try {
                        // f.get(null) reads the static resource ID; any failure skips only that
                        // field.
                        int id = (int) f.get(null);
                        String translation = retrieveString(id);
                        StringBuffer joined = new StringBuffer();
                        // split drops trailing empty pieces, so trailing spaces in a translation
                        // are lost, and the cut below removes the space added after the final
                        // word.
                        for(String word: translation.split(" ")) {
                            if (word.startsWith("%")) {
                                joined.append(word + " ");
                            }
                            else {
                                joined.append(word + " ");
                            }
                        }
                        String s = joined.substring(0, joined.length() - 1);
                        cpp_hashToTranslationMap.put(f.getName(), s);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The key is built from the text exactly as the resource names were.
        if (cpp_hashToTranslationMap.containsKey(javaStringUid(text))) {
            String s = cpp_hashToTranslationMap.get(javaStringUid(text));
            String[] edgeWhitespace = {" ", "\n", "\t"};
            // Restores a leading or trailing space, newline or tab found in the source text when
            // the translation lacks it, e.g. text "Hello " with translation "Hi" returns "Hi ".
            for (String m : edgeWhitespace) {
                if (text.startsWith(m) && !s.startsWith(m)) {
                    s = m + s;
                }
                if (text.endsWith(m) && !s.endsWith(m)) {
                    s = s + m;
                }
            }
            return s;
        }
        Log.d("LOCALE_ERR", "couldn\'t find [" + text + "] using " +  "key " + javaStringUid(text));
        // Falls back to the untranslated text, so callers always get a string back.
        return text;
    }

    /**
     * Prefers the current activity and falls back to the application instance, which is null
     * before onCreate runs.
     */
    public static String retrieveString(int id) {
        if (SkySafariActivity.currentInstance != null) {
            return SkySafariActivity.currentInstance.getString(id);
        }
        return getAppContext().getString(id);
    }
}

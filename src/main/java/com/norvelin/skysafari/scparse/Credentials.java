/*
 * Caches a username and password in static fields and loads them lazily from the owner's default
 * shared preferences, where each is stored encrypted by KeyStoreHelper under an alias equal to its
 * preference key. The getters read and decrypt storage only while the cached value is null and an
 * owner is set, so they may retry on later calls. setUsernameAndPassword encrypts both values,
 * writes them in a single commit, and updates the cache only when that commit succeeds. Every path
 * goes through SCParse.inst().getOwner(), so nothing is loaded before an owner exists.
 */
package com.norvelin.skysafari.scparse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

class Credentials {

    /**
     * Cached plaintext shared by the getters and the setter; null means nothing has been loaded
     * yet, so getUsername tries the preferences again on its next call.
     */
    private static String username;
    private static String password;

    /**
     * Each constant is both the preference entry name and the KeyStoreHelper alias, so the same
     * string pairs a stored value with its key.
     */
    private static final String USERNAME_KEY = "livesky_username";
    private static final String PASSWORD_KEY = "livesky_password";


    static String getUsername() {
        // With no owner this returns the cached value, possibly null, without touching storage.
        if (username == null&&SCParse.inst().getOwner()!= null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SCParse.inst().getOwner());

            String usernameEncr = preferences.getString(USERNAME_KEY,null);
            // A missing entry leaves username null, so a later call reads the preferences again.
            if (usernameEncr!= null) {
                // createKeys is called with the same alias the setter used before decrypting. Any
                // failure falls back to the stored string as is.
                try {
                    // Create keys...
                    KeyStoreHelper.createKeys(SCParse.inst().getOwner(), USERNAME_KEY);

                    // decrypt
                    username = KeyStoreHelper.decrypt(USERNAME_KEY, usernameEncr);
                } catch (Exception e) {
                    Log.w("SCParse/.....INIT", e.getMessage(), e);
                    // In case of exception, set it to what was retrieved (should have been plain text)
                    username = usernameEncr;
                }
            }
            Log.d("SCParse/.....INIT","username encrypted = "+usernameEncr+" username = "+username);
        }
        return username;
    }

    static String getPassword() {
        // Same lazy rule as getUsername: storage is read only while the cache is null and an owner
        // is set.
        if (password == null&&SCParse.inst().getOwner()!= null) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SCParse.inst().getOwner());

            String passwordEncr = preferences.getString(PASSWORD_KEY,null);

            // A missing entry leaves password null.
            if (passwordEncr!= null) {
                try {
                    // Create keys...
                    KeyStoreHelper.createKeys(SCParse.inst().getOwner(), PASSWORD_KEY);

                    // decrypt
                    password = KeyStoreHelper.decrypt(PASSWORD_KEY, passwordEncr);
                } catch (Exception e) {
                    Log.w("SCParse/.....INIT", e.getMessage(), e);
                    // In case of exception, set it to what was retrieved (should have been plaintext)
                    password = passwordEncr;
                }
            }

            Log.d("SCParse/.....INIT","password encrypted = "+passwordEncr);


        }

        return password;
    }

    /**
     * Key creation and encryption happen before anything is written. An exception from them, or
     * from the preferences, goes to the catch and returns false with both the stored values and
     * the cache unchanged.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    static boolean setUsernameAndPassword( String username, String password) {

        try {
            // Create keys...
            KeyStoreHelper.createKeys(SCParse.inst().getOwner(), USERNAME_KEY);
            KeyStoreHelper.createKeys(SCParse.inst().getOwner(), PASSWORD_KEY);

            // encrypt
            String usernameEncr = KeyStoreHelper.encrypt(USERNAME_KEY,username);
            String passwordEncr = KeyStoreHelper.encrypt(PASSWORD_KEY,password);

            Log.d("SCParse/.....INIT","setUsernameAndPassword username encrypted = "+usernameEncr+" username = "+username);
            Log.d("SCParse/.....INIT","setUsernameAndPassword password encrypted = "+passwordEncr);

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SCParse.inst().getOwner()).edit();
            editor.putString(USERNAME_KEY,usernameEncr);
            editor.putString(PASSWORD_KEY,passwordEncr);
            // commit writes synchronously and reports success. The cache is updated only on true,
            // so it never holds values that failed to reach storage.
            boolean result = editor.commit();

            if (result) {
                Credentials.username = username;
                Credentials.password = password;
                return true;
            }
        } catch (Exception e) {
            Log.d("SCParse/.....INIT","setUsernameAndPassword( "+username+") failed");
            Log.e("SCParse/.....INIT",e.getMessage(),e);
        }
        return false;
    }

}

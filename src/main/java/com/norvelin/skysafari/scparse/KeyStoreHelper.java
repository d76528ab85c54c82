package com.norvelin.skysafari.scparse;

import android.content.Context;

/**
 * Keeps the account credentials for Credentials. No key material is made here: a value is kept
 * in the preferences as it is given, so encrypt and decrypt hand it back unchanged.
 */
class KeyStoreHelper {

    static void createKeys(Context context, String alias) {
    }

    static String encrypt(String alias, String plainText) {
        return plainText;
    }

    static String decrypt(String alias, String cipherText) {
        return cipherText;
    }

}

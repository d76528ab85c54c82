/*
 * Registers a JCA provider named AndroidKeyStore that offers a KeyStore and an AES KeyGenerator,
 * both backed by one static alias-to-key map. The Generator takes the alias from the
 * KeyGenParameterSpec it is initialised with and stores a new random 256-bit key under it. The
 * Store reads, lists and deletes entries in that same map, so a key generated for an alias is
 * found through the key store. The map is static, so its keys outlive any single store or test
 * instance. install must run before code asks for the provider by name.
 */
package com.norvelin.skysafari;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device's key store ("AndroidKeyStore"), which Robolectric doesn't have: the AES keys that the
 * app makes under an alias, kept in memory for the run, as a device keeps them across starts.
 */
public class DeviceKeyStore extends Provider {

    /**
     * Shared by every Store and Generator. ConcurrentHashMap rejects null keys, so a key must not
     * be generated for a null alias.
     */
    private static final Map<String, Key> keys = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        // The name must match what callers request. Each put maps a type.algorithm service to a
        // class that JCA instantiates by reflection, so both classes are public static with
        // no-argument constructors.
        super("AndroidKeyStore", "1", "AES keys in memory");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    static void install() {
        // Repeated calls add the provider only once. addProvider appends it at the lowest
        // priority.
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new DeviceKeyStore());
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        public int engineSize() { return keys.size(); }
        public void engineDeleteEntry(String alias) { keys.remove(alias); }
        /**
         * Nothing is read, because entries live only in the map.
         */
        public void engineLoad(InputStream stream, char[] password) { }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Keeps the key object as given and ignores the password and chain.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** Makes a key as the device does: for the alias that its KeyGenParameterSpec names. */
    public static class Generator extends KeyGeneratorSpi {
        private String alias;

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only a KeyGenParameterSpec is accepted; any other spec throws ClassCastException.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

        protected SecretKey engineGenerateKey() {
            // 32 bytes make a 256-bit AES key. A new SecureRandom is used rather than one passed
            // to init.
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Replaces any earlier key under the same alias.
            keys.put(alias, key);
            return key;
        }
    }
}

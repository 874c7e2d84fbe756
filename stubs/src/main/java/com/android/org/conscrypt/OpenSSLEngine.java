/*
 * Stand-in for the platform's OpenSSL engine wrapper (present on the device before Android M,
 * absent from android-all 15). An engine is reachable when the host offers a key store of the
 * engine's name; keys are looked up there by id. The agent uses it below API 23 only.
 */
package com.android.org.conscrypt;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;

public class OpenSSLEngine {

    private final KeyStore keys;

    private OpenSSLEngine(KeyStore keys) {
        this.keys = keys;
    }

    public static OpenSSLEngine getInstance(String engine) throws IllegalArgumentException {
        if (engine == null) {
            throw new NullPointerException("engine == null");
        }
        try {
            KeyStore keys = KeyStore.getInstance(engine);
            keys.load(null, null);
            return new OpenSSLEngine(keys);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown ENGINE id: " + engine, e);
        }
    }

    public PrivateKey getPrivateKeyById(String id) throws InvalidKeyException {
        try {
            Key key = keys.getKey(id, null);
            if (key instanceof PrivateKey) {
                return (PrivateKey) key;
            }
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
        throw new InvalidKeyException("no private key with id " + id);
    }
}

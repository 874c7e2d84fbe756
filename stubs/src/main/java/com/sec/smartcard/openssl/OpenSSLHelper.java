/*
 * Stand-in for the vendor platform's smart-card OpenSSL helper, which hands out the private key of
 * a client certificate by alias. It reads the device's "TimaKeyStore" (the key store the agent
 * loads first, CloudMDMSecurity.prepareClientCertificate); a host without that key store, or
 * without a private key under the alias, gets null.
 */
package com.sec.smartcard.openssl;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;

public class OpenSSLHelper {

    public PrivateKey getPrivateKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("TimaKeyStore");
            keyStore.load(null, null);
            Key key = keyStore.getKey(alias, null);
            return key instanceof PrivateKey ? (PrivateKey) key : null;
        } catch (Exception e) {
            return null;
        }
    }
}

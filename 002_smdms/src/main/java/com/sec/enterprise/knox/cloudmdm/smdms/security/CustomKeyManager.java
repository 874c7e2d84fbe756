/*
 * Supplies a client identity for TLS: a fixed alias, a certificate chain loaded by SecurityUtils,
 * and a private key fetched from an OpenSSL-backed provider chosen by Android version. It offers
 * no server identity, so it serves only the client side of a handshake.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.os.Build;
import android.os.UserHandle;

import com.android.org.conscrypt.OpenSSLEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.smartcard.openssl.OpenSSLHelper;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class CustomKeyManager implements X509KeyManager {

    private final static String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]" + "UMCJSAgent:CustomKeyManager";
    /**
     * Null until chooseClientAlias runs, so getClientAliases called first returns an array holding
     * null.
     */
    private String clientAlias;

    @Override
    public String chooseClientAlias(String[] keyType,Principal[] issuers, Socket socket) {
        // Key type and issuers are ignored, so the same alias is chosen for every handshake.
        clientAlias = "Digital Signature";
        return clientAlias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        X509Certificate[] clientChain  = null;

        try {
            // The alias is ignored, and a CertificateException gives a null chain.
            clientChain = SecurityUtils.loadCertificateChain();
            Logger.debug(TAG,"Cert chain received!");
        } catch (CertificateException ce) {
            ce.printStackTrace();
        }
        return clientChain;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[]{clientAlias};
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        PrivateKey key = null;
        try {
            // Below API 23 the key is looked up by alias in the secpkcs11 engine, and from API 23
            // on through OpenSSLHelper; any exception gives null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                OpenSSLEngine openSSLEngine = OpenSSLEngine.getInstance("secpkcs11");
                key = openSSLEngine.getPrivateKeyById(alias);
            }else{
                /// Use OpenSSLHelper to fetch the Private Key
                OpenSSLHelper helper = new OpenSSLHelper();
                key = helper.getPrivateKey(alias);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }
}

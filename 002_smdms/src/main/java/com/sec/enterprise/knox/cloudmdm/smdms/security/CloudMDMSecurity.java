/*
 * Process-wide singleton that wraps key and certificate work in SecurityUtils and prepares
 * client-certificate TLS. getInstance has to run first because it creates the shared SecurityUtils
 * and stores the Context that the static prepareClientCertificate and getPrivateKey read.
 * prepareClientCertificate and onFinish work as a pair: below Android M they raise and lower a
 * counter of users of the "secpkcs11" crypto engine, and the engine is released only when that
 * count returns to zero. From M on, a "TimaKeyStore" keystore is loaded instead. The instance
 * methods turn checked exceptions into logged defaults such as null, false or -3.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.content.Context;
import android.os.Build;
import android.os.UserHandle;

import com.android.org.conscrypt.NativeCrypto;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.HexUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.smartcard.openssl.OpenSSLHelper;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.spongycastle.operator.OperatorCreationException;

public class CloudMDMSecurity {
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:CloudMDMSecurity";
    private static CloudMDMSecurity instance = null;
    /**
     * Static and set by the private constructor, which runs only once, so the Context from the
     * first getInstance call serves every static method.
     */
    private static Context mContext = null;

    private static SecurityUtils securityUtils = null;
    private static SSLContext sslContext = null;
    /**
     * Set only by init when SecurityUtils.isTimaDevice() is true and null otherwise;
     * prepareClientCertificate passes it to the engine registration.
     */
    private static String mPassword = null;
    /**
     * Counts prepareClientCertificate calls below M that onFinish has not yet matched; it is
     * changed only in static synchronized methods, which all lock the class.
     */
    private static int sslEngineCounter = 0;

    public static synchronized CloudMDMSecurity getInstance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (instance == null) {
            securityUtils = new SecurityUtils(context);
            instance = new CloudMDMSecurity(context);
        }
        return instance;
    }

    private CloudMDMSecurity(Context context) {
        mContext = context;
    }

    public boolean init() {
        boolean result = false;
        // init only returns true and sets the password when isTimaDevice reports true; otherwise
        // it logs and leaves the password unchanged.
        if (SecurityUtils.isTimaDevice()) {
            mPassword = getClass().getSimpleName();
            result = true;
        } else {
            Logger.debug(TAG, "TIMA not available");
        }
        return result;
    }

    public KeyStore getKeyStore() {
        return securityUtils.getPrivateKeyStore();
    }

    public String getKeyStorePassword() {
        return securityUtils.getKeyStorePassword();
    }

    /**
     * Returns null when the RSA algorithm is unavailable.
     */
    public KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            keyPair = SecurityUtils.generateRsaKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        }
        return keyPair;
    }

    /**
     * Returns null when SecurityUtils.createCsr throws an IOException.
     */
    public String createCsr(KeyPair keyPair, String commonName, String country, String department,
            String organizationName) {
        try {
            return SecurityUtils.createCsr(keyPair, commonName, country, department, organizationName);
        } catch (IOException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        }
        return null;
    }

    /**
     * A KeyStoreException is only logged, so the caller gets no sign that storing failed.
     */
    public void storeKeyPair(String alias, KeyPair keyPair, String certdata) {
        try {
            securityUtils.storePrivateKeyEntry(alias, keyPair, certdata);
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
            Logger.debug(TAG, "Exception occured: " + e.getMessage());
        }
    }

    public boolean deleteKeyEntry(String alias) {
        boolean result = false;
        try {
            result = securityUtils.removePrivateKeyEntry(alias);
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        }
        return result;
    }

    public boolean hasKeyEntry(String alias) {
        boolean result = false;
        try {
            // KeyStore.containsAlias throws if the keystore is not loaded; that case is logged and
            // reported as false.
            result = securityUtils.getPrivateKeyStore().containsAlias(alias);
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        }
        return result;
    }

    public boolean checkCertificate(String data, String signature, String alias) {
        return securityUtils.verifySignature(data, signature, alias);
    }

    /**
     * Returns the code from SecurityUtils.addTrustedCertificate, or -3 for any exception.
     */
    public int validateCertificate(String cert, String alias) {
        try {
            return securityUtils.addTrustedCertificate(cert, alias);
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
            Logger.debug(TAG, "Exception occured: " + e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
            Logger.debug(TAG, "Exception occured: " + e.getMessage());
        } catch (Exception e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
            Logger.debug(TAG, "Exception occured: " + e.getMessage());
        }
        return -3;
    }

    /*
     * sets the CCM profile, then prepares the SSL engine or the TIMA keystore.
     * returns true if the client private key is available afterwards
     */

    public static synchronized boolean prepareClientCertificate() {
        boolean prepareCS = false;
        Logger.debug(TAG, "onBindInitiate called!");
        try {
            /*
             * this block of code deals with the container specific CCM profile
             */
            Logger.debug(TAG, "CCM Profile Flow");
            // A false result ends the method early; if the call throws, the throwable is only
            // logged and preparation continues.
            prepareCS = UMCAdmin.setCCMProfile(mContext);
            Logger.debug(TAG, "@onBindInitiate - umcadmin SETCCM PROF res = " + prepareCS);
            if (!prepareCS) {
                return false;
            }
        } catch (Throwable exception) {
            if (exception.getMessage() != null) {
                Logger.error(TAG, exception.getMessage());
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The counter goes up on every call below M, even when the engine is already loaded,
            // so each prepare call needs a matching onFinish.
            sslEngineCounter++;
            Logger.debug(TAG, "register ssl engine counter " + sslEngineCounter);

            /*
             * registers the engine if it is not loaded yet
             */
            if (engineById("secpkcs11") == 0) {
                // Returns the registration result right away and skips the private-key check
                // below.
                return SecurityUtils.registerEngineIfNonNull(mPassword);
            }
        } else {
            try {
                KeyStore timaKeyStore = KeyStore.getInstance("TimaKeyStore");
                if (timaKeyStore != null) {
                    Logger.debug(TAG, "load timaKeystore");
                    // load(null, null) initializes the keystore; any load failure makes the method
                    // return false.
                    timaKeyStore.load(null, null);
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return false;
            } catch (CertificateException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // this block of code validates that the private key can be obtained
        if (getPrivateKey() != null) {
            prepareCS = true;
        } else {
            prepareCS = false;
        }

        return prepareCS;
    }

    // NativeCrypto.ENGINE_by_id exists only before M: looked up at run time, 0 when absent.
    private static long engineById(String id) {
        try {
            java.lang.reflect.Method m = NativeCrypto.class.getDeclaredMethod("ENGINE_by_id", String.class);
            m.setAccessible(true);
            return ((Number) m.invoke(null, id)).longValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public static PrivateKey getPrivateKey() {
        PrivateKey privateKey = null;
        try {
            // The alias comes from the client-certificate-manager policy for the stored Context.
            String alias = EnterpriseKnoxManager.getInstance().getClientCertificateManagerPolicy(mContext)
                    .getDefaultCertificateAlias();
            if (alias == null) {
                // fall back to the default alias
                alias = "Samsung default";
            }
            // The key is read through OpenSSLHelper; any Throwable leaves the result null.
            privateKey = new OpenSSLHelper().getPrivateKey(alias);
            if (privateKey != null) {
                return privateKey;
            } else {
                Logger.debug(TAG, "fail to get private key");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    public static synchronized void onFinish() {
        Logger.debug(TAG, "Deregister Engine being called!");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Guarded so that extra onFinish calls keep the counter at 0 instead of making it
            // negative.
            if (sslEngineCounter != 0) {
                sslEngineCounter--;
            }
            // Example: after two prepare calls the counter is 2; the first onFinish lowers it to 1
            // and breaks, and the second lowers it to 0 and calls releaseEngine until the lookup
            // returns 0.
            while (engineById("secpkcs11") != 0) {
                // the engine is still in use by another caller
                if (sslEngineCounter != 0) {
                    break;
                }
                Logger.debug(TAG, "Deregistering engine on counter 0");
                SecurityUtils.releaseEngine();
            }
            Logger.debug(TAG, "Deregister ssl engine counter " + sslEngineCounter);
        }
        // The cached context is cleared on every Android version, not only below M.
        sslContext = null;
    }

    public static SSLSocketFactory createSocketFactory(String alias) {
        // A new SSLContext is built each time a socket factory is requested.
        return createSslContext(alias).getSocketFactory();
    }

    public static synchronized SSLContext createSslContext(String alias) {
        // Keeps only the most recently built context; onFinish clears it.
        sslContext = SecurityUtils.createSslContext(alias);
        return sslContext;
    }

    /**
     * s is the number of random bytes, not the length of the returned string.
     */
    public static String generateRandomHex(int s) {
        SecureRandom sr = new SecureRandom();
        byte[] bytes = new byte[s];
        sr.nextBytes(bytes);
        return HexUtils.toHexString(bytes);
    }
}

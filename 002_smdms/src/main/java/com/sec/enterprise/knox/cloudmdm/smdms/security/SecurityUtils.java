/*
 * Manages the agent's device credentials: a PKCS12 private-key store and a BKS trust store kept as
 * app-private files, plus CSR creation, PEM conversion, signature checks and TLS context setup.
 * The public constructor must run first. It records the Context in a static field, fetches or
 * creates the private store's password from shared preferences, and loads both stores into static
 * fields that all later instance calls share. Methods that add or remove entries change the
 * in-memory store and then rewrite its file through saveKeyStore, which also reloads the file to
 * log its size. Trusted certificates live under a CERTIFICATE_ prefix that getMdmCertificate and
 * verifySignature read back. The device chain comes from native code before API 23 and from a
 * PKCS11 keystore from API 23 on.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserHandle;
import android.util.Base64;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.SystemPropertyUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.openssl.PEMWriter;

/*
 * Security class for use in UMC agent application.
 */
public class SecurityUtils {

    /**
     * Fixed once at class initialisation for the current user and process, and shared by every log
     * line in this class.
     */
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]"
            + "UMCJSAgent:SecurityUtils";

    /**
     * Shared by every instance; each run of the public constructor replaces it with a store
     * freshly loaded from keystore.p12, and storePrivateKeyEntry and removePrivateKeyEntry change
     * it before rewriting that file.
     */
    private static KeyStore privateKeyStore = null;

    /**
     * Shared like privateKeyStore; holds trusted certificates from truststore.bks under aliases
     * prefixed with CERTIFICATE_.
     */
    private static KeyStore trustStore = null;

    /**
     * Static although set through the instance constructor, so the last Context passed in is the
     * one every instance uses for files and shared preferences.
     */
    private static Context mContext;

    static {
        // Registers the Spongy Castle provider under the name SC, which openKeyStore, saveKeyStore
        // and verifySignature request by name; addProvider places it after the providers already
        // installed.
        Security.addProvider(new BouncyCastleProvider());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Loads the native library behind the native methods at the end of the class, only
            // below API 23; loadCertificateChain calls x509Cert only on that branch.
            System.loadLibrary("OpensslReg");
        }
    }

    /**
     * Sets no state: mContext and both stores stay as the public constructor last left them.
     */
    private SecurityUtils(){
    }

    /**
     * Order matters: mContext must be set before getOrCreateSecret and openKeyStore, since both
     * read it. On first run no secret and no files exist, so a secret is generated and saved and
     * both stores start empty.
     */
    public SecurityUtils(Context context){
        this.mContext = context;
        char[] kspw = getOrCreateSecret("PRVT_KEYSTORE", 6).toCharArray();
        // The trust store's password is a fixed literal that addTrustedCertificate and
        // removeTrustedCertificate pass again when saving.
        char[] tspw = "test_verify".toCharArray();
        privateKeyStore = openKeyStore("keystore.p12", kspw, true);
        try {
            // The factory is built only to run init against the loaded store and password; it is
            // not kept, and any failure, such as a key that cannot be recovered with this
            // password, is only logged.
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).init(privateKeyStore, kspw);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (UnrecoverableKeyException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        }
        trustStore = openKeyStore("truststore.bks", tspw, false);
        try {
            // As above, init only checks that the trust store can back a trust manager; failures
            // are logged and construction continues.
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).init(trustStore);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        }
    }

    /*
     * Convenience method for registering a crypto engine for use with openSSL.
     */
    public static boolean registerEngineIfNonNull(String engineName) {
        // A null name registers nothing and returns false; otherwise the native registerEngine
        // runs and the result is true whatever it did.
        if (engineName == null)
            return false;
        registerEngine(engineName);
        return true;
    }

    /*
     * Release the currently registered engine.
     */
    public static void releaseEngine()
    {
        deregisterEngine();
    }

    /*
     * Return the device certificate chain.
     */
    public static X509Certificate[] loadCertificateChain() throws CertificateException
    {
        Logger.debug(TAG, "getCertificateChain");
        // Below API 23 the chain comes from the native x509Cert bytes; from API 23 on it is read
        // from a PKCS11 keystore.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate[] chain = null;
            new SecurityUtils();
            byte[] x509Bytes = x509Cert();
            // generateCertificates parses every certificate in the byte stream, so the array keeps
            // the stream's order; three concatenated certificates give a chain of length 3 with
            // index 0 the first in the bytes.
            Collection certs = cf.generateCertificates(new ByteArrayInputStream(x509Bytes));
            chain = new X509Certificate[certs.size()];
            int i = 0;
            for (Iterator iterator = certs.iterator(); iterator.hasNext();) {
                chain[i] = (X509Certificate) iterator.next();
                Logger.debug(TAG, "Cert " + i + "received!");
                ++i;
            }
            Logger.debug(TAG, "X509 Chain length: " + certs.size());
            return chain;
        } else {
            KeyStore ks;
            X509Certificate listOfCerts[] = null;
            java.security.cert.Certificate[] ksChain = null;
            try {
                // The PKCS11 provider is requested by name; if it is not installed getInstance
                // throws NoSuchProviderException, which the final catch turns into a null result.
                ks = KeyStore.getInstance("PKCS11", "SECPkcs11");
                if(ks == null) return null;

                ks.load(null, null);

                // getCertificateChain returns null when the alias has no entry or its entry holds
                // no chain, and this method then returns null too.
                ksChain = ks.getCertificateChain("Samsung default");
                if(ksChain == null) return null;
                listOfCerts = new X509Certificate[ksChain.length];
                for(int i = 0; i < ksChain.length; i++) {
                    listOfCerts[i] = (X509Certificate)ksChain[i];
                }
            } catch (KeyStoreException kse) {
                kse.printStackTrace();
            } catch (NoSuchAlgorithmException nsae) {
                nsae.printStackTrace();
            } catch (CertificateException ce) {
                ce.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return listOfCerts;
        }
    }

    /*
     * Load the keystore from the given file, or create an empty one if the file does not exist.
     */
    private KeyStore openKeyStore(final String storeName, final char[] password, boolean isPrivateKeyStore)
    {
        // The private store is PKCS12 from the SC provider, the trust store the platform's BKS
        // type. A missing file gives an empty, loaded store. If load fails the KeyStore object is
        // still returned unloaded, and KeyStore methods on it then throw KeyStoreException; if
        // getInstance fails the result is null.
        KeyStore ks = null;
        FileInputStream fis = null;
        try {
            if (isPrivateKeyStore) {
                ks = KeyStore.getInstance("PKCS12", "SC");
            } else {
                ks = KeyStore.getInstance("BKS");
            }
            if (!keystoreFileExists(mContext, storeName)) {
                ks.load(null, null);
            }
            else {
                // openFileInput reads from the app's private files directory, the same place
                // keystoreFileExists checks through getFileStreamPath and saveKeyStore writes with
                // openFileOutput.
                fis = mContext.openFileInput(storeName);
                ks.load(fis, password);
                if(fis != null) {
                    fis.close();
                }
            }

            Logger.debug(TAG, "Loaded server certificates: " + ks.size());
            return ks;
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (CertificateException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (NoSuchProviderException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return ks;
    }

    /*
     * Return true if the file with keystore exists.
     */
    private boolean keystoreFileExists(Context context, String storeName)
    {
        File file = context.getFileStreamPath(storeName);
        return file.exists();
    }

    /*
     * Converts an object to PEM-encoded bytes.
     */
    public static byte[] toPemBytes(Object object)
            throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(baos, "US-ASCII");
        PEMWriter pw = new PEMWriter(osw);
        pw.writeObject(object);
        // PEMWriter buffers, so close must come before toByteArray or the output may be cut short;
        // the text is US-ASCII, as PEM is.
        pw.close();
        return baos.toByteArray();
    }

    /*
     * Reads an object from PEM-encoded bytes.
     */
    public static Object fromPemBytes(byte[] encoded)
            throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);
        InputStreamReader isr = new InputStreamReader(bais, "US-ASCII");
        PEMReader pr = new PEMReader(isr);
        // Only the first PEM object in the input is read and any later ones are ignored; its type
        // depends on the block, so callers cast it, as storePrivateKeyEntry does to
        // X509Certificate.
        Object object = pr.readObject();
        pr.close();
        return object;
    }

    /*
     * Generate a 2048-bit RSA key pair.
     */
    public static KeyPair generateRsaKeyPair()
            throws NoSuchAlgorithmException
    {

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // 2048 is the modulus size in bits; the pair comes from whichever installed provider first
        // offers RSA.
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        return kp;
    }

    /*
     * Create certificate signing request.
     */
    public static String createCsr(KeyPair keyPair, String cn, String co, String de, String orgName)
            throws IOException
    {
        String ID = "CSR inputs ";
        Logger.system(ID, "Values " + cn + ":" + co + ":" + de + ":" + orgName);
        String principal = "";
        // Subject choice: only de set uses de for OU and O; only orgName set uses orgName; both
        // set or both null fall back to cn. For example cn=dev1, co=US, de=null, orgName=Sales
        // gives CN=dev1, OU=Sales, O=Sales, C=US.
        if (de != null && orgName == null)
        {
            principal = "CN=" + cn + ", OU=" + de + ", O=" + de + ", C=" + co;
        }
        else if (de == null && orgName != null)
        {
            principal = "CN=" + cn + ", OU=" + orgName + ", O=" + orgName + ", C=" + co;
        }
        else
        {
            principal = "CN=" + cn + ", OU=" + cn + ", O=" + cn + ", C=" + co;
        }

        Logger.system("CSR", "principal: " + principal);

        PKCS10CertificationRequest csrRequest = null;

        // cn is also put into a subject alternative name of type rfc822Name, the email address
        // form.
        GeneralNames generalNames = new GeneralNames(new GeneralName(GeneralName.rfc822Name, cn));

        Vector oids = new Vector();

        Vector<X509Extension> values = new Vector<X509Extension>();

        // oids and values are parallel vectors: entry i of one pairs with entry i of the other, so
        // they must be added in the same order.
        oids.add(X509Extensions.SubjectAlternativeName);

        // false marks the extension as not critical; the GeneralNames are wrapped as an octet
        // string, as X.509 extension values are.
        values.add(new X509Extension(false, new DEROctetString(generalNames)));


        X509Extensions attributes = new X509Extensions(oids, values);

        // The extensions ride in the PKCS#9 extensionRequest attribute, the standard way a PKCS#10
        // request asks the issuer to include extensions.
        org.spongycastle.asn1.pkcs.Attribute algo
                = new org.spongycastle.asn1.pkcs.Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(attributes));

        try
        {
            // The request is signed with the pair's private key using SHA-256 with RSA.
            // X500Principal parses principal as an RFC 2253 name, so a comma or equals sign inside
            // cn, co, de or orgName changes the parsed name or makes it throw
            // IllegalArgumentException.
            csrRequest
                    = new PKCS10CertificationRequest
                    ("SHA256withRSA", new X500Principal(principal), keyPair.getPublic(),
                            new DERSet(algo), keyPair.getPrivate());
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchProviderException e)
        {
            e.printStackTrace();
        }
        catch (SignatureException e)
        {
            e.printStackTrace();
        }
        // new String uses the platform default charset, which reads the ASCII PEM text unchanged.
        return new String(toPemBytes(csrRequest));
    }

    /*
     * Save private key with assigned certificate in Keystore by string alias.
     */
    public void storePrivateKeyEntry(final String alias, KeyPair keyPair, String cert)
            throws KeyStoreException
    {
        // The stored chain holds only the one certificate parsed from cert; no intermediates are
        // added.
        X509Certificate[] chain = new X509Certificate[1];
        try {
            chain[0] = (X509Certificate)SecurityUtils.fromPemBytes(cert.getBytes());
            Logger.debug(TAG, "Certificate entry for storage received!");
        } catch (IOException e){
            e.printStackTrace();
        }
        // The same secret the constructor used to load keystore.p12 must be used here, or the
        // saved file could not be reloaded with it later.
        String kspw = getOrCreateSecret("PRVT_KEYSTORE", 6);
        if(kspw == null) {
            Logger.error(TAG, "Password for store null!");
            throw new NullPointerException();
        }
        char[] password = kspw.toCharArray();
        // setKeyEntry replaces any existing entry under the alias. The in-memory store changes
        // before saving, so if saveKeyStore throws, memory already has the entry while the file
        // may not.
        privateKeyStore.setKeyEntry(alias, keyPair.getPrivate(), password, chain);
        saveKeyStore(kspw, "keystore.p12", privateKeyStore, true);
    }

    public String getKeyStorePassword() {

        // Creates and saves a new secret if none is stored yet, so even this getter can write
        // shared preferences.
        return getOrCreateSecret("PRVT_KEYSTORE", 6);
    }

    public KeyStore getPrivateKeyStore() {
        // Returns the shared static store, so callers get the same object every instance uses; it
        // is null if no public constructor has ever run.
        return this.privateKeyStore;
    }

    /**
     * Return codes: 0 stored, -1 first certificate not yet valid, -2 expired, -3 chain rejected by
     * CertificateValidator.validateChain. Only the first parsed certificate is stored, and its
     * validity is checked against the current time.
     */
    public int addTrustedCertificate(String cert, String alias) throws IOException, KeyStoreException {
        String entryAlias = "CERTIFICATE_" + alias;
        List<X509Certificate> list = null;
        if(isCertificateChainValid(cert))
        {
            list = CertificateValidator.parseCertificates(cert);
            try {
                list.get(0).checkValidity();
            } catch (CertificateExpiredException e) {
                return -2;
            } catch (CertificateNotYetValidException e) {
                return -1;
            }
        } else return -3;
        // setCertificateEntry overwrites an earlier trusted certificate under the same alias, and
        // throws KeyStoreException if the alias holds a key entry.
        trustStore.setCertificateEntry(entryAlias, list.get(0));
        saveKeyStore("test_verify", "truststore.bks", trustStore, false);
        Logger.debug(TAG, "Stored!!!!!!!!!");
        return 0;
    }

    public boolean removeTrustedCertificate(String alias) throws KeyStoreException {
        String entryAlias = "CERTIFICATE_" + alias;
        // A missing alias returns false without rewriting the file.
        if(trustStore.containsAlias(entryAlias))
        {
            trustStore.deleteEntry(entryAlias);
            saveKeyStore("test_verify", "truststore.bks", trustStore, false);
            return true;
        }
        return false;
    }

    public boolean removePrivateKeyEntry(String alias) throws KeyStoreException {
        // Key entries use the alias as given, without the CERTIFICATE_ prefix of trusted
        // certificates.
        if(!privateKeyStore.containsAlias(alias)) {
            return false;
        } else {
            String kspw = getOrCreateSecret("PRVT_KEYSTORE", 6);
            privateKeyStore.deleteEntry(alias);
            saveKeyStore(kspw, "keystore.p12", privateKeyStore, true);
            return true;
        }
    }

    private void saveKeyStore(final String storePassword, final String fileName, KeyStore keyStore, boolean isPrivateKeyStore)
            throws KeyStoreException
    {
        // The same char array is used to write and then to reload the file, so the read-back below
        // exercises the password as well as the contents.
        final char password[] = storePassword != null ? storePassword.toCharArray() : null;

        FileOutputStream fos = null;
        try {
            // openFileOutput truncates the existing file. If store then fails, the file is left
            // incomplete, the failure goes to the caller, and the next openKeyStore only logs a
            // load error.
            fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            keyStore.store(fos, password);
        }
        catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
            throw e;
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
            throw new KeyStoreException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.debug(TAG, "Store written!");

        // Read the written file back into a fresh keystore
        FileInputStream fis = null;
        // The reloaded store is only used to log its size: it is not assigned to either field, and
        // its errors are logged, not thrown, so a file that fails to reload does not fail the
        // save.
        try {
            fis = mContext.openFileInput(fileName);
            KeyStore ks;
            if (isPrivateKeyStore) {
                ks = KeyStore.getInstance("PKCS12", "SC");
            } else {
                ks = KeyStore.getInstance("BKS");
            }
            ks.load(fis, password);
            Logger.debug(TAG, "Loaded server certificates: " + ks.size());
        } catch (FileNotFoundException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (KeyStoreException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (CertificateException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (IOException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } catch (NoSuchProviderException e) {
            Logger.error(TAG, "Exception occured: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public X509Certificate getMdmCertificate(String alias) throws KeyStoreException, CertificateExpiredException, CertificateNotYetValidException {
        Logger.debug(TAG, "@getMDMCertificate");
        // getCertificate returns null for a missing alias, and checkValidity then throws
        // NullPointerException; a non-X.509 entry fails the cast with ClassCastException.
        Certificate c = trustStore.getCertificate("CERTIFICATE_" + alias);
        X509Certificate x509c = (X509Certificate) c;
        try {
            // Validity is checked against the current time on every call, so a certificate stored
            // while valid is rejected once it expires.
            x509c.checkValidity();
        } catch (CertificateExpiredException e) {
            Logger.debug(TAG, "@getMDMCertificate - CertificateExpiredException exception thrown");
            throw e;
        } catch (CertificateNotYetValidException e) {
            Logger.debug(TAG, "@getMDMCertificate - CertificateNotYetValidException exception thrown");
            throw e;
        }
        return x509c;
    }

    public PublicKey getMdmPublicKey(String alias) throws KeyStoreException, CertificateExpiredException, CertificateNotYetValidException {
        // Inherits getMdmCertificate's checks, so an expired or not-yet-valid certificate yields
        // no key.
        Certificate c = getMdmCertificate(alias);
        PublicKey publicKey = c.getPublicKey();
        return publicKey;
    }

    public boolean isCertificateChainValid(String cert) throws IOException {
        // The result decides whether addTrustedCertificate stores anything or returns -3.
        return CertificateValidator.validateChain(cert);
    }

    /*
     * Verify a hex-encoded signature over the Base64 form of the data with the key of the stored MDM certificate.
     */
    public boolean verifySignature(String data, String signature, String alias) {
        // Any failure, from bad hex to a missing or expired certificate, ends in false; true comes
        // only from verify.
        boolean bRet = true;

        try {
            // The signed bytes are the Base64 text of data, not data itself: for data abc the
            // verifier is fed the four bytes of YWJj. getBytes uses the platform default charset.
            byte[] filesTobeVerified = Base64.encode(data.getBytes(), Base64.NO_WRAP);
            byte[] signatureToBeVerified = hexStringToByteArray(signature);
            // SHA256withRSAandMGF1 is RSA-PSS with SHA-256, taken from the SC provider registered
            // in the static block, so a PKCS#1 v1.5 signature over the same bytes does not verify.
            Signature signatureVerifier = Signature.getInstance("SHA256withRSAandMGF1", "SC");
            Logger.debug(TAG, "using provider : " + signatureVerifier.getProvider().getName());
            signatureVerifier.initVerify(getMdmPublicKey(alias));
            signatureVerifier.update(filesTobeVerified);

            bRet = signatureVerifier.verify(signatureToBeVerified);
        } catch (java.lang.ArithmeticException e) {
            Logger.debug(TAG, "@verifyData - Exception! -> " + e.getMessage());
            e.printStackTrace();
            bRet = false;
        } catch (Throwable e) {
            Logger.debug(TAG, "@verifyData - Exception! -> " + e.getMessage());
            e.printStackTrace();
            Logger.debug(TAG, "Exception occured: " + e.getMessage());
            bRet = false;
        }
        return bRet;
    }

    private byte[] hexStringToByteArray(String s) throws DecoderException {
        // Each pair of hex digits becomes one byte, in either case: 0aFF gives {0x0A, (byte)0xFF};
        // an odd length or a non-hex character throws DecoderException.
        byte[] b = Hex.decodeHex(s.toCharArray());
        return b;
    }

    public static SSLContext createSslContext(String serverUrl) {
        // The client certificate for TLS comes from CustomKeyManager and the server checks from
        // PinningManager's trust managers for serverUrl.
        KeyManager[] km = new KeyManager[] { new CustomKeyManager() };

        SSLContext sslContext = null;
        try {
            // Returns null if TLS is unavailable; a failed init is printed and the context is
            // returned as is.
            sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider choose its default source of randomness.
            sslContext.init(km, PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext()).getTrustManagers(serverUrl), null);
            Logger.debug(TAG, "SSL Context initialization done!");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    public String getOrCreateSecret(String id, int length)
    {
        // loadSecret treats an empty stored value as missing, so an empty secret is replaced by a
        // new one.
        String secret = loadSecret(mContext, id);
        if (secret == null) {
            // length is passed straight to generateRandomHex; every caller in this class uses 6
            // for the keystore secret.
            secret = CloudMDMSecurity.generateRandomHex(length);
            saveSecret(id, secret, mContext);
        }
        return secret;
    }

    /**
     * Return true if the TIMA version of the device is >= 3.0
     * @return true if the TIMA version of the device is >= 3.0, otherwise false
     */
    public static boolean isTimaDevice() {
        final String version = SystemPropertyUtil.get("ro.config.timaversion", null);
        Logger.debug(TAG, "timaVersion on the device: " + version);

        boolean isTimaDevice = false;
        // A missing or empty property returns false before the version comparison runs.
        if (version != null && ! version.isEmpty() && AgentUtils.isNotNewerThan("3.0", version))
            isTimaDevice = true;

        return isTimaDevice;
    }

    private static void saveSecret(final String id, final String secret, Context context)
    {
        final SharedPreferences settings = context.getSharedPreferences("TZ_CCM_DATA",
                                                                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings == null ? null : settings.edit();
        if (editor != null) {
            editor.putString(id, secret);
            // commit writes synchronously, so the secret is persisted before getOrCreateSecret
            // returns it; its boolean result is not checked.
            editor.commit();
        }
    }

    private static String loadSecret(Context context, String secretId)
    {
        SharedPreferences settings = context.getSharedPreferences("TZ_CCM_DATA",
                Context.MODE_PRIVATE);

        if (settings != null) {
            // A missing key defaults to an empty string, which is mapped to null like an absent
            // entry.
            String secret = settings.getString(secretId, "");
            return secret == null || secret.isEmpty() ? null : secret;
        }
        return null;
    }

    /**
     * Implemented in the native library loaded in the static block; releaseEngine and
     * registerEngineIfNonNull wrap these two.
     */
    private static native void deregisterEngine();
    private static native void registerEngine(String engineName);

    /**
     * Returns the device certificates as bytes that generateCertificates parses; used only below
     * API 23.
     */
    private static native byte[] x509Cert();
}

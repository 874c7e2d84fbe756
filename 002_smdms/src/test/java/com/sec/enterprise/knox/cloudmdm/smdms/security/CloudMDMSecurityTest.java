/*
 * Exercises the agent's security module from key pair to policy check: building and parsing a
 * PKCS#10 request, storing the device key with an issued certificate, accepting an MDM certificate
 * per profile and verifying signed policy content. Each test builds its own RSA CA with
 * SpongyCastle and exposes it through a KeyStore provider registered as AndroidCAStore at top
 * priority. tearDown removes that provider and empties its static map. Helpers issue certificates
 * with a two-day validity window shifted by whole days, encode objects as PEM and sign content as
 * the server is expected to.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.security.auth.x500.X500Principal;
import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/** The agent's security module (key pair, CSR, key store, MDM certificate trust, policy signatures). */
@RunWith(RobolectricTestRunner.class)
public class CloudMDMSecurityTest {
    /**
     * Because DAY is a long, offsetDays * DAY is computed in long arithmetic; as an int it would
     * overflow at 25 days, since 2,160,000,000 ms exceeds Integer.MAX_VALUE.
     */
    private static final long DAY = 86400000L;
    private CloudMDMSecurity security;
    private KeyPair caKeys;
    private X509Certificate ca;

    @Before
    public void setUp() throws Exception {
        security = UMCJSAgentApp.getInstance().getSecurityModule();
        // The module's stores and context are static and the sandbox outlives each test's app:
        // bind them to this test's app, as a new process would.
        new SecurityUtils(RuntimeEnvironment.getApplication());
        caKeys = keys();
        ca = cert("CN=Test MDM CA", caKeys, "CN=Test MDM CA", caKeys.getPublic(), 0, true);
        CaStore.certs.put("ca", ca);
        // Position 1 places this provider ahead of any other supplier of an AndroidCAStore key
        // store.
        Security.insertProviderAt(new CaStoreProvider(), 1);
    }

    @After
    public void tearDown() {
        Security.removeProvider("TestCAStore");
        CaStore.certs.clear();
    }

    @Test
    public void enrollStoresKeysTrustsMdmCertAndVerifiesPolicies() throws Exception {
        KeyPair device = security.generateKeyPair();
        String csrPem = security.createCsr(device, "dev@example.com", "US", "dev@example.com", "dev@example.com");
        // Parses the PEM back with the module's own reader and checks, with provider SC, that the
        // request is signed by the key it carries.
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) SecurityUtils.fromPemBytes(csrPem.getBytes());
        assertTrue(csr.verify("SC"));
        // Acts as the CA: issues a certificate for the request's public key, valid from one day
        // ago to one day ahead.
        X509Certificate issued = cert("CN=Test MDM CA", caKeys, "CN=dev@example.com", csr.getPublicKey("SC"), 0, false);

        // The alias combines profile and device; the same alias is looked up again after the
        // reload below.
        security.storeKeyPair("profile1_device1", device, pem(issued));

        KeyPair mdmKeys = keys();
        X509Certificate mdm = cert("CN=Test MDM CA", caKeys, "CN=mdm.example.com", mdmKeys.getPublic(), 0, false);
        // The MDM certificate is followed by its CA as concatenated PEM. A result of 0 means it is
        // accepted and tied to profile1, which the signature checks further down depend on.
        assertEquals(0, security.validateCertificate(pem(mdm) + pem(ca), "profile1"));

        new SecurityUtils(RuntimeEnvironment.getApplication()); // restart: both stores come back from their files
        assertTrue(security.hasKeyEntry("profile1_device1"));
        KeyStore stored = security.getKeyStore();
        // Comparing the encodings shows that the private key comes back byte for byte from the
        // reloaded store when opened with the module's own password.
        assertArrayEquals(device.getPrivate().getEncoded(),
                stored.getKey("profile1_device1", security.getKeyStorePassword().toCharArray()).getEncoded());
        assertEquals(issued, stored.getCertificateChain("profile1_device1")[0]);

        String content = "{\"id\":\"p1\",\"script\":\"var a = 1;\"}";
        String signature = sign(mdmKeys, content);
        assertTrue(security.checkCertificate(content, signature, "profile1"));
        // A changed content, an unknown profile and a signature that is not hex each give false
        // rather than an exception.
        assertFalse(security.checkCertificate(content.replace('1', '2'), signature, "profile1"));
        assertFalse(security.checkCertificate(content, signature, "unknownProfile"));
        assertFalse(security.checkCertificate(content, "not hex", "profile1"));

        assertTrue(security.deleteKeyEntry("profile1_device1"));
        assertFalse(security.hasKeyEntry("profile1_device1"));
    }

    @Test
    public void mdmCertificateReturnCodes() throws Exception {
        KeyPair mdmKeys = keys();
        KeyPair strangerKeys = keys();
        X509Certificate untrusted = cert("CN=Stranger", strangerKeys, "CN=mdm.example.com", mdmKeys.getPublic(), 0, false);
        // The test expects -3 for a certificate from an issuer missing from the CA store, for a
        // PEM body that is not Base64 and for empty input.
        assertEquals(-3, security.validateCertificate(pem(untrusted), "p"));
        assertEquals(-3, security.validateCertificate("-----BEGIN CERTIFICATE-----\n*not base64*\n-----END CERTIFICATE-----", "p"));
        assertEquals(-3, security.validateCertificate("", "p"));
        // The pinned server certificate is trusted without a chain.
        String pinned = Utils.readFile(
                RuntimeEnvironment.getApplication().getAssets().open("MYKNOX_CHINA_SERVER_CERT.PEM"));
        assertEquals(0, security.validateCertificate(pinned, "pinned"));

        // Self-signed with offsets of -10 and +10 days: one expired nine days ago, and the other
        // becomes valid only nine days from now.
        X509Certificate expired = cert("CN=Old", mdmKeys, "CN=Old", mdmKeys.getPublic(), -10, true);
        X509Certificate future = cert("CN=New", mdmKeys, "CN=New", mdmKeys.getPublic(), 10, true);
        CaStore.certs.put("old", expired);
        CaStore.certs.put("new", future);
        // A certificate the CA store itself holds passes the chain check whatever its dates.
        assertEquals(-2, security.validateCertificate(pem(expired), "p"));
        // -2 marks a certificate past its end date and -1 one whose start date has not yet come.
        assertEquals(-1, security.validateCertificate(pem(future), "p"));
    }

    @Test
    public void csrSubjectAndAlternativeName() throws Exception {
        KeyPair device = security.generateKeyPair();
        // When exactly one of the last two arguments is set, that value fills both OU and O. When
        // both or neither are set, the email is used instead. In all four cases the subject
        // alternative name is the email alone.
        assertCsr(security.createCsr(device, "a@b.c", "DE", "Sales", null), "CN=a@b.c,OU=Sales,O=Sales,C=DE", "a@b.c");
        assertCsr(security.createCsr(device, "a@b.c", "DE", null, "Acme"), "CN=a@b.c,OU=Acme,O=Acme,C=DE", "a@b.c");
        assertCsr(security.createCsr(device, "a@b.c", "DE", "Sales", "Acme"), "CN=a@b.c,OU=a@b.c,O=a@b.c,C=DE", "a@b.c");
        assertCsr(security.createCsr(device, "a@b.c", "DE", null, null), "CN=a@b.c,OU=a@b.c,O=a@b.c,C=DE", "a@b.c");
    }

    /**
     * Decodes the PEM request, verifies its signature and compares the subject as X500Principal
     * prints it in RFC 2253 order. It then requires the first attribute to be an extension request
     * whose subject alternative name holds exactly one rfc822Name equal to email.
     */
    private static void assertCsr(String csrPem, String subject, String email) throws Exception {
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) SecurityUtils.fromPemBytes(csrPem.getBytes());
        assertTrue(csr.verify("SC"));
        assertEquals(subject, new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded()).getName());
        ASN1Set attributes = csr.getCertificationRequestInfo().getAttributes();
        Attribute request = Attribute.getInstance(attributes.getObjectAt(0));
        assertEquals(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, request.getAttrType());
        X509Extension san = X509Extensions.getInstance(request.getAttrValues().getObjectAt(0))
                .getExtension(X509Extensions.SubjectAlternativeName);
        GeneralName[] names = GeneralNames.getInstance(san.getParsedValue()).getNames();
        assertEquals(1, names.length);
        assertEquals(GeneralName.rfc822Name, names[0].getTagNo());
        assertEquals(email, names[0].getName().toString());
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    /** A certificate valid from offsetDays - 1 to offsetDays + 1 days from now. */
    private static X509Certificate cert(String issuer, KeyPair issuerKeys, String subject, java.security.PublicKey key,
            int offsetDays, boolean isCa) throws Exception {
        // Example: offsetDays -10 gives notBefore 11 days ago and notAfter 9 days ago.
        long now = System.currentTimeMillis() + offsetDays * DAY;
        // System.nanoTime is used as the serial, so certificates made within one run get different
        // serial numbers.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(now - DAY), new Date(now + DAY), new X500Name(subject), key);
        // Basic constraints are marked critical, and isCa decides whether the certificate may act
        // as an issuer.
        builder.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(isCa));
        return new JcaX509CertificateConverter().setProvider("SC").getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("SC").build(issuerKeys.getPrivate())));
    }

    private static String pem(Object object) throws Exception {
        // PEM output is ASCII text, so decoding it as US-ASCII loses nothing.
        return new String(SecurityUtils.toPemBytes(object), "US-ASCII");
    }

    /** As the server signs a policy: hex SHA256withRSAandMGF1 over the Base64 of the content. */
    private static String sign(KeyPair keys, String content) throws Exception {
        // The signer is fed the Base64 text of the content, not its raw bytes, so the positive
        // checkCertificate result depends on the module verifying over the same encoding.
        Signature signer = Signature.getInstance("SHA256withRSAandMGF1", "SC");
        signer.initSign(keys.getPrivate());
        signer.update(java.util.Base64.getEncoder().encode(content.getBytes()));
        return Hex.encodeHexString(signer.sign());
    }

    /** The device's CA store ("AndroidCAStore"), holding the test CA. */
    public static final class CaStoreProvider extends Provider {
        public CaStoreProvider() {
            super("TestCAStore", 1.0, "AndroidCAStore with the test CA");
            put("KeyStore.AndroidCAStore", CaStore.class.getName());
        }
    }

    /**
     * A key store that holds certificates only, backed by a static map shared by every instance,
     * so certificates put by the tests are visible to whatever instance the module loads. Key
     * entries, chains, aliases by certificate, load and store do nothing or return null.
     */
    public static final class CaStore extends KeyStoreSpi {
        static final Map<String, Certificate> certs = new LinkedHashMap<String, Certificate>();

        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return certs.get(alias); }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { certs.put(alias, cert); }
        @Override public void engineDeleteEntry(String alias) { certs.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(certs.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return certs.containsKey(alias); }
        @Override public int engineSize() { return certs.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return certs.containsKey(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}

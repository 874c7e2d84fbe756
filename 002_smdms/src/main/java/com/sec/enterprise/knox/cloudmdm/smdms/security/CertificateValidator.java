/*
 * Parses PEM certificate text into X509Certificate objects and decides whether a server chain is
 * acceptable. parseCertificates flattens the text and splits it on the BEGIN marker, and
 * parsePemCertificate decodes each piece through decodePemBody. validateChain first compares the
 * leaf with a certificate bundled as an app asset and accepts at once on a match. Otherwise it
 * builds a PKIX path from the leaf to the device's system CA store, with the parsed chain as
 * intermediates, and then validates that path.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.os.UserHandle;
import android.util.Base64;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificateValidator {

    /**
     * Built once at class load from the calling user id and process suffix, so log lines from
     * different users and processes can be told apart.
     */
    private final static String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]" + "UMCJSAgent:CertificateValidator";

    /// Strips the PEM header/footer from the first line and decodes the Base64 body.
    private static byte[] decodePemBody(String pem) throws IOException {
        // Only the first line is read, so callers must pass the whole body on one line, as
        // parseCertificates does after removing newlines.
        StringReader sr = new StringReader(pem);
        BufferedReader br = new BufferedReader(sr);

        byte[] data = null;
        String line = null;
        if (null != (line = br.readLine())) {
            if (line.startsWith("-----BEGIN CERTIFICATE-----")) {
                line = line.substring("-----BEGIN CERTIFICATE-----".length());
            }
            // If the END marker appears anywhere in the line, everything from it onward is cut
            // before decoding; otherwise the whole line is taken as Base64.
            if (!line.endsWith("-----END CERTIFICATE-----")
                    && !line.contains("-----END CERTIFICATE-----")) {
                data = Base64.decode(line.trim(), Base64.DEFAULT);
            } else {
                line = line.substring(0, line.indexOf("-----END CERTIFICATE-----"));
                data = Base64.decode(line.trim(), Base64.DEFAULT);
            }
        }
        return data;
    }

    public static X509Certificate parsePemCertificate(String pemString) throws IOException {
        Logger.debug(TAG,"Cert readPem!");

        if (pemString == null) {
            Logger.error(TAG,"Cert String is Null!");
            return null;
        }
        try {
            // Returns null rather than throwing when the factory rejects the bytes, so callers
            // must expect null entries.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(decodePemBody(pemString)));
        } catch (CertificateException ce) {
            Logger.error(TAG,"Exception: "+ce.getMessage());
            return null;
        }
    }

    public static List<X509Certificate> parseCertificates(String pemString) throws IOException {
        List<X509Certificate> accepted = new ArrayList<X509Certificate>();
        // Newlines are removed first, so the reader below yields a single line holding every
        // certificate back to back.
        String noSpaceString = pemString.replaceAll("\n", "");
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            StringReader sr = new StringReader(noSpaceString);
            BufferedReader br = new BufferedReader(sr);

            String line = null;
            while (null != (line = br.readLine())) {
                // For a two-certificate input the flattened text splits into an empty string, then
                // "AAA-----END CERTIFICATE-----", then "BBB-----END CERTIFICATE-----"; the empty
                // leading chunk is skipped.
                String[] chunks = line.split("-----BEGIN CERTIFICATE-----");
                for (String each : chunks){
                    if(each!=null && !each.isEmpty()) {
                        X509Certificate tempCertificate = parsePemCertificate(each);

                        // A chunk that fails to parse is still added as null, so list positions
                        // match input order.
                        accepted.add(tempCertificate);
                    }
                }
            }
        } catch (CertificateException ce) {
            Logger.error(TAG,"Exception: "+ce.getMessage());
            // Only the factory lookup surfaces here, since parsePemCertificate catches its own
            // parse errors; a null list makes validateChain fail in its general handler.
            return null;
        }
        return accepted;
    }


    /**
     * The first parsed certificate is treated as the server leaf. It returns false when path
     * building or validation fails, including on an empty chain, which is caught by the general
     * handler, and on a first chunk that fails to parse.
     */
    public static boolean validateChain(String jsIntegrationCertChain) throws IOException {
        boolean verified = false;
        List<X509Certificate> chain = parseCertificates(jsIntegrationCertChain);
        try {
            X509Certificate cert = chain.get(0);
            if (cert == null) {
                // An unparsed leaf would leave the path builder without a target certificate.
                throw new CertificateException("leaf certificate not parsed");
            }
            // AndroidCAStore is the device's trusted system CA set, and load(null, null) is what
            // it needs to open.
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);

            /// Enumerate trusted certificates from the Android CA store.
            Enumeration<String> aliases = keyStore.aliases();
            Set<X509Certificate> trustedCerts = new HashSet<X509Certificate>();
            while (aliases.hasMoreElements()) {
                trustedCerts.add((X509Certificate)keyStore.getCertificate(aliases.nextElement()));
            }

            /// Approach for Cert pinning
            try{
                InputStream is = null;

                // Any failure to open, read or parse the bundled asset is caught below, and
                // validation falls through to normal path building.
                is= UMCJSAgentApp.getInstance().getApplicationContext().getAssets().open("MYKNOX_CHINA_SERVER_CERT.PEM");

                String certpem =Utils.readFile(is);
                List<X509Certificate> extractedCert = parseCertificates(certpem);
                X509Certificate extractedCertificate = extractedCert.get(0);
                // X509Certificate equality compares encoded forms, so only a byte-identical leaf
                // skips the PKIX checks and returns true.
                if(extractedCertificate.equals(cert)){
                    Logger.debug(TAG,"SAME :)");
                    return true;
                }else{
                    Logger.debug(TAG,"NOT SAME :(");
                }
            }catch(Exception ex){
                Logger.debug(TAG,"Exception caught in pinning...");
                ex.printStackTrace();
            }

            /// Build a path from the leaf certificate to one of the trusted CAs
            X509CertSelector certSelector = new X509CertSelector();
            // The selector targets the leaf exactly, so the builder must end its path at that
            // certificate.
            certSelector.setCertificate(cert);
            Set<TrustAnchor> trustedChain = new HashSet<TrustAnchor>();
            for (X509Certificate trustedCert : trustedCerts) {
                trustedChain.add(new TrustAnchor(trustedCert, null));
            }
            PKIXBuilderParameters buildParams = new PKIXBuilderParameters(trustedChain, certSelector);
            buildParams.setRevocationEnabled(false);
            // The whole parsed chain, leaf included, is offered as a pool from which the builder
            // may pick intermediates.
            CollectionCertStoreParameters interCerts = new CollectionCertStoreParameters(chain);
            CertStore intermediates = CertStore.getInstance("Collection", interCerts);
            buildParams.addCertStore(intermediates);
            CertPathBuilder cpb = CertPathBuilder.getInstance("PKIX");
            // Throws CertPathBuilderException when no path reaches a trusted anchor, which leaves
            // verified false.
            PKIXCertPathBuilderResult cpbr = (PKIXCertPathBuilderResult)cpb.build(buildParams);
            CertPath certPath = cpbr.getCertPath();

            // A second set of parameters is built from the key store itself, so validation uses
            // every trusted certificate entry there as an anchor.
            PKIXParameters params = new PKIXParameters(keyStore);
            params.setRevocationEnabled(false);

            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            // Validation throws on failure, so reaching the check below means the path passed.
            PKIXCertPathValidatorResult result = (PKIXCertPathValidatorResult) validator.validate(certPath, params);
            if (result !=null){
                verified = true;
            }
            Logger.debug(TAG,"Server Cert validation!");
        }catch (CertPathBuilderException cpbe){
            Logger.debug(TAG,"@validateCertificateChain - CertPathBuilderException ---> validateCertificateChain fails");
            Logger.error(TAG,"Exception: "+cpbe.getMessage());
        }catch(Exception e){
            Logger.debug(TAG,"@validateCertificateChain - Other exception caught!");
            Logger.error(TAG,"Exception: "+e.getMessage());
        }
        return verified;
    }
}

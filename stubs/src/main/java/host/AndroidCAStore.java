/*
 * Stand-in for Android's system CA store, KeyStore.getInstance("AndroidCAStore"): a JCA provider
 * whose read-only key store holds the management server stand-in's CA certificate.
 */
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

public class AndroidCAStore extends Provider {

    public AndroidCAStore() {
        super("AndroidCAStore", "1.0", "the device's CA store: the management server stand-in's CA");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    public static class Spi extends KeyStoreSpi {
        private Certificate ca;

        @Override public void engineLoad(InputStream in, char[] password) {
            try {
                ca = ManagementServer.cert("server.pem");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(Collections.singleton("server")); }
        @Override public boolean engineContainsAlias(String alias) { return alias.equals("server"); }
        @Override public int engineSize() { return 1; }
        @Override public Certificate engineGetCertificate(String alias) { return engineContainsAlias(alias) ? ca : null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return ca.equals(cert) ? "server" : null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
    }
}

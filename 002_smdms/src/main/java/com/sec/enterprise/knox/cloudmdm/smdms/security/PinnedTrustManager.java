package com.sec.enterprise.knox.cloudmdm.smdms.security;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server only when its leaf certificate is one of the certificates pinned for its
 * "host:443". Without pins (strict mode) every server is rejected. Rejections are
 * CertificateExceptions whose message starts with "[pinning]", which the response handlers
 * test to refresh the pinned certificates.
 */
public class PinnedTrustManager implements X509TrustManager {

    private final PinningManager pinningManager;
    private final String hostPort;
    private final ArrayList<String> pinnedCerts;

    public PinnedTrustManager(PinningManager pinningManager, String hostPort, ArrayList<String> pinnedCerts) {
        this.pinningManager = pinningManager;
        this.hostPort = hostPort;
        this.pinnedCerts = pinnedCerts;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Logger.debug(PinningManager.TAG, "--check CLIENT Trusted-- " + hostPort);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        Logger.debug(PinningManager.TAG, "--check SERVER Trusted-- " + hostPort);
        if (pinnedCerts == null) {
            throw new CertificateException("[pinning] no pinned certificate for " + hostPort);
        }
        if (chain == null || chain.length == 0) {
            throw new CertificateException("[pinning] no server certificate from " + hostPort);
        }
        for (String pem : pinnedCerts) {
            X509Certificate pinned = PinningManager.pemToX509(pem);
            if (pinned != null && pinned.equals(chain[0])) {
                Logger.debug(PinningManager.TAG, "--check SERVER Trusted-- pinned certificate matched for " + hostPort);
                return;
            }
        }
        throw new CertificateException("[pinning] server certificate is not pinned for " + hostPort);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] {};
    }
}

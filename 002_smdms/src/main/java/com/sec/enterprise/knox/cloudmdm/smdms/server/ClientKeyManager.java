/*
 * Supplies a client certificate for TLS mutual authentication from the key store held by
 * CloudMDMSecurity, always under the single alias given at construction.
 * AsyncNetworkClient.createSslContext installs an instance as the only key manager of a TLS
 * context. During the handshake the TLS layer asks chooseClientAlias for an alias, then asks
 * getCertificateChain and getPrivateKey for that alias. The server-side methods return null
 * because this manager only acts for the client.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;

import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.net.Socket;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * The Class ClientKeyManager used to send keychain key in mutual authentication
 */
class ClientKeyManager implements X509KeyManager {

	private String alias = "hash";

	private CloudMDMSecurity cloudMdmSecurity;

	public ClientKeyManager(Context mContext, String alias) {
		// The alias may be null, as in the null-alias branches of
		// AsyncNetworkClient.setupMutualAuth; it is then returned and offered unchanged.
		this.alias = alias;
		cloudMdmSecurity = CloudMDMSecurity.getInstance(mContext);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		Logger.debug(AsyncNetworkClient.NAME_TAG, "chooseClientAlias : " + alias);
		// Returns the fixed alias whatever key types or issuers the server asks for, so the
		// server's certificate request does not narrow the choice.
		return alias;
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		Logger.debug(AsyncNetworkClient.NAME_TAG, "chooseServerAlias");
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		Logger.debug(AsyncNetworkClient.NAME_TAG, "getCertificateChain : " + alias);
		try {
			// Looks up the alias the TLS layer passes in, not the stored field. An alias missing
			// from the key store gives a null chain, which is returned as null.
			return toX509Certificates(cloudMdmSecurity.getKeyStore().getCertificateChain(alias));
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return null;	
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		Logger.debug(AsyncNetworkClient.NAME_TAG, "getClientAliases");
		return new String[] { alias };
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		Logger.debug(AsyncNetworkClient.NAME_TAG, "getPrivateKey : " + alias);
		PrivateKey key = null;
		try {
			// The key store password from CloudMDMSecurity also serves as the key's password. Any
			// lookup failure is printed and yields a null key.
			key = (PrivateKey) cloudMdmSecurity.getKeyStore().getKey(alias, cloudMdmSecurity.getKeyStorePassword().toCharArray());
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return key;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		Logger.debug(AsyncNetworkClient.NAME_TAG, "getServerAliases");
		return null;
	}
	
	/**
	 * Convert to x509 certificates.
	 * 
	 * @param certs the certs
	 * @return the x509 certificate[], or null if there is no chain
	 */
	private X509Certificate[] toX509Certificates(Certificate[] certs) {

		if (certs == null) {
			return null;
		}

		X509Certificate[] x509Certificates = new X509Certificate[certs.length];

		for (int i = 0; i < certs.length; i++) {
			// Each entry is cast, so a certificate in the chain that is not X.509 throws
			// ClassCastException.
			x509Certificates[i] = (X509Certificate) certs[i];
		}

		return x509Certificates;
	}	
}

/*
 * Sends JSON requests asynchronously with OkHttp to a fixed base URL plus a per-call suffix, and
 * hands each result to an AsyncResponseHandler through an AsyncCallbackWrapper. The two-argument
 * constructor builds the client with pinned trust managers for https URLs and sets default
 * headers. The four-argument constructor does that first and then tries to replace the socket
 * factory with one that also presents a client certificate. All send methods share one
 * Request.Builder, so the Accept and User-Agent headers carry over to every request, while the URL
 * and method are set anew on each call.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class AsyncNetworkClient {

	static final String NAME_TAG = "[" + UserHandle.myUserId()
			+ "]UMCJSAgent:AsyncNetworkClient";
	private String baseUrl;
	private OkHttpClient httpClient;
	/**
	 * Shared by every send method. Headers set in the constructor persist, while url() and the
	 * HTTP method are overwritten on each request.
	 */
	private Request.Builder requestBuilder;

	/**
	 * One minute, applied only as the connect timeout; read and write timeouts keep OkHttp's
	 * defaults.
	 */
	private int timeoutMillis = 60000;

	public AsyncNetworkClient(String url, Context mContext) {
		Logger.debug(NAME_TAG, "Base Constructor : No Mutual Auth");

		httpClient = new OkHttpClient();
		if (url != null && url.startsWith("https://")) { 
			  // If it is a https connection, setup the SSL factory.
			try {  
				SSLContext sslContext = SSLContext.getInstance("TLS");
				PinningManager pm = PinningManager.getInstance(UMCJSAgentApp
						.getInstance().getApplicationContext());
				// Null key managers mean this client presents no client certificate. Trust comes
				// only from the pinning manager's trust managers for this URL, and a null
				// SecureRandom lets the platform choose one.
				sslContext.init(null, pm.getTrustManagers(url), null);
				httpClient.setSslSocketFactory(sslContext.getSocketFactory());
			} catch (Throwable t) {
				// Any Throwable from pinning or TLS setup leaves a socket factory that trusts no
				// server, so the client can still be built but sends nothing unpinned.
				Logger.debug(NAME_TAG,
						"GOT EXCEPTION AT asyncnetworkclient base constructor! : "
								+ t.getMessage());
				t.printStackTrace();
				httpClient.setSslSocketFactory(PinningManager.getStrictSocketFactory());
			}

		}
		// Set for every URL, including plain http ones, where hostname verification does not take
		// part.
		httpClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

		httpClient.setConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);

		requestBuilder = new Request.Builder();

		// setup mandatory headers
		requestBuilder.header("Accept", "application/json");
		requestBuilder.header("User-Agent", ServerUtils.userAgent);
		baseUrl = url;
		
	}

	public AsyncNetworkClient(String url, Context mContext, String fileRef,
		String alias) {
		
		// Runs the full base setup first, so the pinned factory is already installed;
		// setupMutualAuth replaces it only when it produces a non-null factory.
		this(url, mContext);
		
		if (url != null && url.startsWith("https://")) { // If it is a https connection,
											// setup mutual auth
			Logger.debug(NAME_TAG, "Its https:" + url);
			// A failure is logged and swallowed, which leaves the base constructor's factory in
			// place, and that factory sends no client certificate.
			try {
			setupMutualAuth(mContext, fileRef, alias, url);
			
			}catch (Exception e)
			{
				Logger.debug(NAME_TAG, "SSL exception:" + e.getMessage());
				Logger.error(NAME_TAG, "SSL connection failed: " + Logger.getStackTraceString(e));
			}
		}
	}

	private String buildUrl(String suffix) {
		// String.valueOf turns a null base URL into the text "null" instead of throwing. No
		// separator is added, so a base ending in "/" plus a suffix starting with "/" gives "//".
		return new StringBuilder(String.valueOf(baseUrl)).append(suffix).toString();
	}

	public void sendGetRequest(String suffix, Map<String, String> params,
			AsyncResponseHandler handler) {
		Logger.debug(NAME_TAG, "URL: " + buildUrl(suffix));

		// HttpUrl.parse returns null for text it cannot read as an http or https URL, and
		// newBuilder() then throws NullPointerException.
		HttpUrl.Builder builder = HttpUrl.parse(buildUrl(suffix))
				.newBuilder();
		if (params != null) {
			Iterator<Entry<String, String>> iterator = params.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Entry<String, String> entry = iterator.next();
				// addQueryParameter encodes each key and value. The parameter order follows map
				// iteration, so a HashMap gives no fixed order.
				builder.addQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		Request request = requestBuilder.url(builder.build())
				.get().build();

		// enqueue returns at once; the wrapper runs on an OkHttp worker thread when the call
		// finishes.
		httpClient.newCall(request).enqueue(new AsyncCallbackWrapper(handler));
		Logger.debug(NAME_TAG, "Get request sent: " + buildUrl(suffix));
	}

	public void sendPostRequest(String suffix, String json,
			AsyncResponseHandler handler) {
		// post() overwrites whatever method an earlier call left in the shared builder; the body
		// is labelled as JSON in UTF-8.
		Request request = requestBuilder.url(buildUrl(suffix))
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
						json)).build();

		httpClient.newCall(request).enqueue(new AsyncCallbackWrapper(handler));
		Logger.debug(NAME_TAG, "Post request sent: " + buildUrl(suffix));
	}

	public void sendPutRequest(String suffix, String json,
			AsyncResponseHandler handler) {

		Request request = requestBuilder.url(buildUrl(suffix))
				.put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
						json)).build();

		httpClient.newCall(request).enqueue(new AsyncCallbackWrapper(handler));

	}

	public void sendDeleteRequest(String suffix, AsyncResponseHandler handler) {

		Request request = requestBuilder.url(buildUrl(suffix))
				.delete().build();
		httpClient.newCall(request).enqueue(new AsyncCallbackWrapper(handler));
	}


	/**
	 * Picks the source of the client key in three ways. A resolved alias uses a ClientKeyManager
	 * over the CloudMDMSecurity key store. A null alias on a non-TIMA device, or on a TIMA device
	 * where certificate preparation fails, uses the same path with the null alias. Otherwise
	 * CloudMDMSecurity builds the factory itself.
	 */
	private void setupMutualAuth(Context mContext, String fileRef, String alias, String url) {
		Logger.debug(NAME_TAG, "Start mutual auth");
		
		// SSL debug output is only enabled outside of product builds
		if(!ServerUtils.isProductShip) {
			// These are process-wide system properties, so they affect every SSL connection in the
			// process, not only this client.
			System.setProperty("javax.net.debug", "ssl"); System.setProperty("javax.net.ssl.debug", "all");
		}
		// The resolved alias can differ from the one passed in, and it is the value that decides
		// the branch below.
		alias = ServerUtils.resolveKeyAlias(mContext, fileRef, alias);
		Logger.debug(NAME_TAG, "Alias : " + alias);
		SSLContext sslContext = null;
		SSLSocketFactory factory = null;
		PinningManager pm = PinningManager
				.getInstance(UMCJSAgentApp.getInstance()
						.getApplicationContext());
		if (alias != null) {
			// CSR mode
			Logger.debug(NAME_TAG, "CSR");
			sslContext = createSslContext(mContext, alias,
					pm.getTrustManagers(url));
			if (sslContext != null) {
				factory = sslContext.getSocketFactory();
			}
		} else {
			if(!SecurityUtils.isTimaDevice()) {
				// Non-TIMA device
				Logger.debug(NAME_TAG, "Non-TIMA-CCM");
				sslContext = createSslContext(mContext, alias,
						pm.getTrustManagers(url));
				if (sslContext != null) {
					factory = sslContext.getSocketFactory();
				}
			} else {
				// TIMA CCM
				Logger.debug(NAME_TAG, "TIMA-CCM");
				
				// Prepare the certs and set the configuration
				if (!CloudMDMSecurity.prepareClientCertificate()) {
					Logger.debug(NAME_TAG, "fallback to Non-TIMA");
					sslContext = createSslContext(mContext, alias,
							pm.getTrustManagers(url));
					if (sslContext != null) {
						factory = sslContext.getSocketFactory();
					}
				} else {
					factory = CloudMDMSecurity
							.createSocketFactory(url);
				}
			}
		}

		httpClient.setConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
		// A null factory, as when createSslContext returns null, leaves the base constructor's
		// socket factory and hostname verifier untouched.
		if (factory != null) {
			httpClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
			httpClient.setSslSocketFactory(factory);
		}
	}

	/**
	 * Builds a TLS context whose only key manager always offers the given alias, together with the
	 * caller's trust managers. On NoSuchAlgorithmException it returns null. On
	 * KeyManagementException it returns the context obtained but not initialized.
	 */
	static SSLContext createSslContext(Context mContext, String alias,
			TrustManager[] trustManagers) {
		KeyManager[] kmList = new KeyManager[1];
		ClientKeyManager cm = new ClientKeyManager(mContext, alias);
		kmList[0] = cm;
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(kmList, trustManagers, null);
			Logger.debug(NAME_TAG, "SSL Context initialization done!");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		return sc;
	}

}

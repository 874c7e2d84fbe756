/*
 * Downloads a URL into a file asynchronously and reports the outcome to a ContentTransferListener
 * under a caller-chosen request id. download() records the target path, configures TLS, timeouts
 * and fixed headers on the shared client and request builder, then enqueues the call with the
 * DownloadCallback from getCallback(). That callback writes the file and reads and sets this
 * task's package-visible fields (destFile, mStatus, transferSucceeded, responseBundle,
 * requestedTags) as the transfer proceeds. Tags added with addTag beforehand select which response
 * headers are copied into the result bundle.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class ContentTransferTask {
    /**
     * Includes the calling process's Android user id, so log lines from different users can be
     * told apart.
     */
    static String TAG = "["+UserHandle.myUserId()+"]UMCJSAgent:HttpService" ;
		public static final MediaType MEDIA_TYPE_MARKDOWN
		= MediaType.parse("text/x-markdown; charset=utf-8");
	private OkHttpClient client =null;
	private Context mContext = null;
	ContentTransferListener listener = null;
	private DownloadCallback callback = null;
	private NoOpCallback placeholderCallback = null;
	private String destinationPath = null;
	File destFile = null;
	/**
	 * Stays -1 until DownloadCallback stores an HTTP code or the unknown-error code.
	 */
	int mStatus = -1;
	boolean transferSucceeded = false;
	Bundle responseBundle = new Bundle();
	final long requestId;


	/**
	 * Stays null until the first addTag; DownloadCallback treats null as "no headers wanted".
	 */
	List<String> requestedTags = null;
	private Request.Builder requestBuilder;

	public ContentTransferTask(Context context, long requestId,
			ContentTransferListener transferListener) {
		// A zero id is accepted; only negative ids are rejected, along with a null context or
		// listener.
		if (context == null || requestId < 0 || transferListener == null) {
			Logger.debug(TAG, "ContentTransferManager: Invalid Input");
			throw new RuntimeException();
		}

		this.requestId = requestId;
		mContext = context;
		listener = transferListener;
		client = new OkHttpClient();
		requestBuilder = new Request.Builder();

	}

	private void setupConnection(final String url) {

		// Runs on every download, so the hostname verifier, socket factory and timeouts are reset
		// on the shared client each time.
		client.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		try {
			Logger.debug(TAG, "@OKHTTPSERVICE setupConnection setting single auth : " +url);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			PinningManager pm = PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext());

			// Trust managers come from PinningManager for this url. On any failure here the
			// request proceeds with a socket factory that trusts no server.
			sslContext.init(null, pm.getTrustManagers(url), null);
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			client.setSslSocketFactory(sslSocketFactory);
		} catch (Throwable throwable) {
			Logger.debug(TAG, "setupConnection setting ssl socket factory : " +throwable.getMessage());
			throwable.printStackTrace();
			client.setSslSocketFactory(PinningManager.getStrictSocketFactory());
		}
		// Both timeouts are 60 seconds.
		client.setConnectTimeout(60000L, TimeUnit.MILLISECONDS);
		client.setReadTimeout(60000L, TimeUnit.MILLISECONDS);
		// Request.Builder.header replaces any earlier value, so calling setupConnection again does
		// not duplicate these headers.
		requestBuilder.header("X-SSL", "X-SSL");
		requestBuilder.header("X-SSL-Client-Verify", "X-SSL-Client-Verify");

		requestBuilder.header("X-SSL-Client-DN", "X-SSL-Client-DN");
		requestBuilder.header("X-SSL-Client-CN", "X-SSL-Client-CN");
		requestBuilder.header("X-SSL-Issuer", "X-SSL-Issuer");
		requestBuilder.header("X-SSL-Client-NotBefore", "X-SSL-Client-NotBefore");

		requestBuilder.header("X-SSL-Client-NotAfter", "X-SSL-Client-NotAfter");
	}

	public void addTag(String tag){
		if(tag!=null){
			if(requestedTags==null){
				requestedTags = new ArrayList<String>();
			}
			
			// Duplicate tags are dropped; matching against header names later is exact and
			// case-sensitive.
			if(!requestedTags.contains(tag)){
				requestedTags.add(tag);
			}
		}
	}

	/**
	 * 
	 * Downloads the content with the url.
	 * 
	 * @param url
	 *            The url which need to be downloaded.
	 * @param destinationPath
	 *            The destination path where the file has to be downloaded
	 */
	public void download(final String url, final String destinationPath) {
		this.destinationPath = destinationPath;
		// Must run before build(), because it adds headers to the same builder the request is
		// built from.
		setupConnection(url);
		Request request = requestBuilder.url(url).head().build();

		client.newCall(request).enqueue(this.getCallback());

	}

	public DownloadCallback getCallback() {
		// The callback and destFile are created on the first call with a path, and again when a
		// later download names another path.
		if(destinationPath!=null && (callback==null || !destinationPath.equals(destFile.getPath()))){
			destFile = new File (destinationPath);
			callback = new DownloadCallback(this);
		}
		return callback;
	}

	final File getDestFile(){
		return destFile;
	}
}

/*
 * Fetches a list of host entries with pinned CA certificates from a pinning server, keeps it in
 * private shared preferences, and builds trust managers from the entry that matches a connection's
 * host. queryAndSaveCertificates runs the request on a handler thread while the caller blocks.
 * That request uses TLS that accepts only chains anchored at a master certificate from the app
 * assets, and the list is then stored as Base64 JSON. getTrustManagers reads that stored copy, so
 * a host has pins only after a successful fetch and save. Custom trust applies only when the
 * isMyKnox flag is set, and certificates are kept as one-line PEM, the form pemToX509 reads.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ConditionVariable;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *
 * public key pinning provides HTTPS public key verification to avoid MITM
 * attack.
 *
 */
public class PinningManager {

    /**
     * The prefix is the id of the user the process runs as, so log entries from processes of
     * different users differ.
     */
    static final String TAG = "[" + UserHandle.myUserId() + "]" + "UMCJSAgent:Pinning";

    /**
     * Written by the fetch runnable on the handler thread and read by queryPinningStructure after
     * cv.block returns; being static, it is shared by every instance and keeps the last value set.
     */
    static PinningResponseStructure pinnedStructure;

    /**
     * Application context taken in the constructor, used for the asset file, the shared
     * preferences and the package check.
     */
    Context appContext = null;

    /**
     * Created lazily by getInstance; getStrictSocketFactory reads it directly and passes whatever
     * value it holds at that moment.
     */
    private static PinningManager instance = null;

    /**
     * Recreated for each query; it starts closed and is opened by the fetch runnable, so the
     * waiting thread resumes only after the request has finished.
     */
    ConditionVariable cv = null;

    /**
     * Get a singleton instance of this class
     *
     * @param mContext
     *            the application context
     * @return the instance
     */
    public static PinningManager getInstance(Context mContext) {
        // Only the first call creates the instance; later calls ignore their context argument and
        // return the same object.
        Logger.debug(TAG, "@getInstance");
        if (instance == null) {
            instance = new PinningManager(mContext);
        }
        return instance;
    }

    private PinningManager(Context aAppContext) {
        Logger.debug(TAG, "@Pinning constructor");
        // Keeps the application context rather than the caller's, so the static singleton does not
        // hold on to a shorter-lived context.
        appContext = aAppContext.getApplicationContext();
    }

    /**
     * The socket factory for a client whose pinned trust managers could not be set up: it trusts
     * no server (strict mode), so its requests fail instead of going out unpinned.
     */
    public static SSLSocketFactory getStrictSocketFactory() {
        // The sole trust manager gets an empty host and no pinned certificates; a
        // GeneralSecurityException from creating the context is rethrown unchecked, so callers
        // need no checked handling.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new PinnedTrustManager(instance, "", null) }, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get a trust manager
     *
     * @param targetURL
     *            the target URL
     * @return SSL TrustManager that has customized trusted CAs
     */
    public TrustManager[] getTrustManagers(String targetURL) {
        Logger.debug(TAG, "@getTrustManagers");
        TrustManager[] trustManagers = null;

        // A null result means no custom trust managers at all; a caller that hands null to
        // SSLContext.init gets the platform's default trust.
        if(!UMCJSAgentApp.isMyKnox){
            Logger.debug(TAG, "@getTrustManagers - not myknox case, will not use custom trust manager!");
            return null;
        }

        // Reads the copy saved by savePinnedCerts rather than the static field, so pins survive
        // process restarts and no network call happens here.
        PinningResponseStructure pinnedRraStructure = readPinnedCerts();
        /*
         * trimming the targetURL i.e. if the target URL is having: 1. https
         * then removing https:// 2. http then removing http:// 3. keeping only
         * the host part before the first / 4. appending :443
         */
        if (targetURL.startsWith("https://")) {
            targetURL = targetURL.replace("https://", "");
        }
        if (targetURL.startsWith("http://")) {
            targetURL = targetURL.replace("http://", "");
        }
        targetURL = targetURL.split("/")[0];
        if (!targetURL.contains(":443"))
            targetURL += ":443";
        else
            Logger.debug(TAG, "already with 443");

        Logger.debug(TAG, "@getTrustManagers - " + targetURL);

        trustManagers = new TrustManager[1];
        ArrayList<String> pinnedCerts = null;
        if (pinnedRraStructure != null) {
            // Takes the CA list of the first entry whose URL text contains the host key; later
            // matching entries are ignored. The list is copied so the trust manager does not share
            // the stored structure's list.
            for (ResponseData responseData : pinnedRraStructure.getData()) {
                if (responseData.URL.contains(targetURL)) {
                    pinnedCerts = new ArrayList<String>(responseData.CA);
                    break;
                }
            }
        } else {
            Logger.debug(TAG, "@getTrustManagers - pinned cert store has not been formed yet!");
        }
        if(pinnedCerts == null){
            // no pinned certificates: the trust manager is built without any, in strict mode
            Logger.debug(TAG, "@getTrustManagers - no pinned certificate found for : " + targetURL);
            Logger.debug(TAG, "@getTrustManagers - strict mode applied for : " + targetURL);
            trustManagers[0] = new PinnedTrustManager(this, targetURL, null);
        }else{
            Logger.debug(TAG, "@getTrustManagers - found pinned certificates for : " + targetURL);
            // These strings are the one-line PEM texts produced by savePinnedCerts.
            trustManagers[0] = new PinnedTrustManager(this, targetURL, pinnedCerts);
        }

        Logger.debug(TAG, "@getTrustManagers - done");
        return trustManagers;
    }

    /**
     * query for the pinned certs from the pinning server
     *
     * @return true if a response was received, otherwise false
     */
    public boolean queryAndSaveCertificates() {

        AgentUtils.logThreadInfo(TAG);
        Logger.debug(TAG, "@queryAndSaveCertificates");
        boolean result = false;

        // getting from server
        PinningResponseStructure response = queryPinningStructure();

        // Only a non-null response is stored; otherwise the list saved earlier stays in
        // preferences and later getTrustManagers calls keep using it. The boolean from
        // savePinnedCerts is not used, so true here means a response arrived even if its empty
        // data list was not saved.
        if (response != null) {
            // save to the persistent storage
            savePinnedCerts(response);
            result = true;

        }else{
            Logger.debug(TAG, "@queryAndSaveCertificates - response is null!");
        }

        Logger.debug(TAG, "@queryAndSaveCertificates - done");

        return result;
    }

    /**
     * Returns a pinning server URL from a launch parameter file in the public Downloads directory,
     * or null when the flag is off, the file is missing or unreadable, or no accepted value is
     * found.
     */
    private String readLaunchParamsPinningUrl() {
        if(!UMCJSAgentApp.isMyKnox) return null;
        String launchParamsPinningUrl = null;
        String appDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        // Only these four exact strings are accepted as the pinning value; any other value in the
        // file is ignored, leaving the built-in choice in queryPinningStructure.
        String pinnings[] = new String[] {"https://pinning.knox.example", "https://pinning.knox-cn.example", "https://stage-pinning.knox.example", "https://stage-pinning.knox-cn.example"};
        try {
            File file = new File(appDir, "MyKNOXLaunchParams.txt");
            Scanner s = new Scanner(new FileInputStream(file));
            String contents;
            // The "\\z" delimiter matches end of input, so next() returns the whole file as one
            // token; an empty file makes next() throw, which the catch below turns into a null
            // result.
            contents = s.useDelimiter("\\z").next();
            s.close();
            if (contents != null) {
                // Expects key=value pairs separated by "|", for example "a=1|pinning=<url>"; a
                // pair whose split on "=" does not give exactly two parts is skipped.
                String[] pairs = contents.split("\\|");
                if(pairs != null){
                    for (String pair : pairs) {
                        String[] kv = pair.split("=");
                        if(kv != null && kv.length == 2){
                            if (kv[0].equals("pinning")) {
                                for (String pinning : pinnings) {
                                    if (kv[1].equals(pinning)) {
                                        launchParamsPinningUrl = kv[1];
                                        return launchParamsPinningUrl;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return launchParamsPinningUrl;
    }

    /**
     * querying the pinned certificates from the server
     *
     * @return the response
     */
    private PinningResponseStructure queryPinningStructure() {

        Logger.debug(TAG, "@query");
        // A new client for each query, with a 30-second connect timeout; its TLS settings are
        // replaced below.
        final OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);

        // An accepted launch-parameter URL overrides the built-in choice; otherwise the base is
        // picked by isNonGlobalPackage and by ServerUtils.isProductShip, giving one of the same
        // four URLs.
        String pinningURL = readLaunchParamsPinningUrl();
        if(pinningURL == null || pinningURL.length() == 0){
            if(AgentUtils.isNonGlobalPackage(appContext)){
                     if (ServerUtils.isProductShip) pinningURL = "https://pinning.knox-cn.example";
                     else pinningURL = "https://stage-pinning.knox-cn.example";
            }else{
                if (ServerUtils.isProductShip) pinningURL = "https://pinning.knox.example";
                else pinningURL = "https://stage-pinning.knox.example";
            }
        }

        // For example, with no override on a global production package, the request goes to the
        // production global base with "/service/umc/leafcert" appended.
        final String url = ((pinningURL) + "/service/umc/leafcert");
        Logger.debug(TAG, "@query - url : " + url);

        // Used only for the pinning server: it ignores the system CA store and accepts a chain
        // only if a platform X509 trust manager, initialised with just the bundled master
        // certificate, accepts it.
        TrustManager[] pinnedTrustManagers = new TrustManager[] { new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                Logger.debug(TAG, "--getAcceptedIssuers--");
                return new X509Certificate[] {};
            }

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                Logger.debug(TAG, "--check CLIENT Trusted--");
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                Logger.debug(TAG, "--check SERVER Trusted--");

                String masterCert = null;
                InputStream istream = null;
                BufferedReader bufferedReader = null;
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                try {
                    // The master certificate is reread from the app assets on every server check;
                    // any read failure becomes a CertificateException, which fails the handshake.
                    istream = appContext.getAssets().open("MASTER_PINNING_SERVER_CERT.PEM");
                    bufferedReader = new BufferedReader(new InputStreamReader(istream));
                    while ((line = bufferedReader.readLine()) != null) {
                        // Lines are joined with no separator, giving the one-line PEM that
                        // pemToBytes expects; with line breaks kept, only the bare header line
                        // would be decoded and the conversion would fail.
                        stringBuilder.append(line);
                    }
                    masterCert = stringBuilder.toString();
                } catch (Throwable e) {
                    Logger.debug(TAG, "Caught exception while reading the MASTER PINNING SERVER CERT : " + e.getMessage());
                    e.printStackTrace();
                    throw new CertificateException("Failed to read master pinning cert");
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                        }
                    }
                    if (istream != null) {
                        try {
                            istream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                X509Certificate masterX509Certificate = pemToX509(masterCert);
                if (masterX509Certificate == null) {
                    Logger.debug(TAG, "Fail converting the master pem cert to X509!");
                    throw new CertificateException("Failed to convert master pem to X509!");
                }

                // An empty chain is rejected before any trust check, with an unchecked exception
                // rather than a CertificateException.
                if (certs.length == 0) {
                    Logger.debug(TAG, "--check SERVER Trusted-- ...... SERVER DOES NOT PROVIDE A CERTIFICATE CHAIN!");
                    throw new IllegalArgumentException("This server does not provide a certificate chain");
                }
                try {
                    Logger.debug(TAG, "--check SERVER Trusted-- ...... performing customary SSL/TLS checks...");
                    TrustManagerFactory trustManagerFactory;
                    trustManagerFactory = TrustManagerFactory.getInstance("X509");
                    // An empty in-memory BKS key store (loaded from a null stream) that holds only
                    // the master certificate as trust anchor, so only chains leading to it pass
                    // the factory's trust managers.
                    KeyStore keyStore = KeyStore.getInstance("BKS");
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("THE_MASTER_ALIAS", masterX509Certificate);
                    trustManagerFactory.init(keyStore);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    // Every returned trust manager must accept the chain; any exception, checked
                    // or not, is reported as a single CertificateException.
                    for (TrustManager trustManager : trustManagers) {
                        ((X509TrustManager)trustManager).checkServerTrusted(certs, authType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "--check SERVER Trusted-- exception when performing customary SSL/TLS check! : " + e.getMessage());
                    Logger.debug(TAG, "--check SERVER Trusted-- ...... SERVER IS NOT TRUSTED! failed customary SSL/TLS check!");
                    throw new CertificateException("Server certificate does not pass SSL/TLS check");
                }
                Logger.debug(TAG, "--check SERVER Trusted-- ...... SERVER IS TRUSTED");
            }
        } };

        // If the TLS context cannot be built, the query returns null without sending any request.
        try {
            final SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, pinnedTrustManagers, null);

            final SSLSocketFactory socketFactory = sc.getSocketFactory();
            httpClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            httpClient.setSslSocketFactory(socketFactory);

        } catch (Throwable t) {
            t.printStackTrace();
            Logger.debug(TAG, "@query - exception : " + t.getMessage());
            return null;
        }

        // the request runs on its own handler thread; this thread waits until it is done
        HandlerThread ht = new HandlerThread("Pin getter");
        ht.start();
        // Created before posting, because the runnable opens this object when the request ends.
        cv = new ConditionVariable(false);
        Handler fetcher = new Handler(ht.getLooper());
        // Every exception is caught inside run(), so control reaches cv.open() whether the call
        // succeeds or throws.
        fetcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug(TAG, "@query - querying with OKHTTP....");
                    final Request req = new Request.Builder().url(url).get().build();
                    // execute() blocks this handler thread until a response arrives or the call
                    // fails.
                    final Response res = httpClient.newCall(req).execute();

                    if (res != null) {
                        final int code = res.code();
                        final boolean isSuccessful = res.isSuccessful();

                        Logger.debug(TAG, "@query - code : " + code);
                        Logger.debug(TAG, "@query - successful? : " + isSuccessful);

                        if (isSuccessful) {
                            String responseData = res.body().string();
                            Logger.debug(TAG, "@onSuccess - queryAndSaveCertificates");
                            Logger.debug(TAG, "@onSuccess - deserializing....");
                            final Gson gson = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create();
                            try {
                                // The JSON body is parsed into the shared static field; a parse
                                // failure sets it to null, so the caller sees null.
                                PinningResponseStructure tmpStructure = gson.fromJson(responseData, PinningResponseStructure.class);
                                AgentUtils.logLongMessage(TAG, gson.toJson(tmpStructure));
                                pinnedStructure = tmpStructure;
                            } catch (Throwable t) {
                                Logger.debug(TAG, "@onSuccess, got exception during deserializing object");
                                t.printStackTrace();
                                pinnedStructure = null;
                            }
                            Logger.debug(TAG, "@onSuccess - deserializing....done");

                        } else {
                            Logger.debug(TAG, "@onFailure - queryAndSaveCertificates");
                            // Closing the body of an unsuccessful response releases its
                            // connection.
                            res.body().close();
                        }
                    } else {
                        Logger.debug(TAG, "@query - Null Response !");
                    }
                } catch (Throwable t) {
                    Logger.debug(TAG, "@query - got exception : " + t.getMessage());
                    pinnedStructure = null;
                    t.printStackTrace();
                }

                cv.open();
            }
        });

        // The calling thread waits here with no timeout until the runnable opens cv; quitSafely
        // then lets the looper finish any queued messages before the thread ends.
        cv.block();
        ht.quitSafely();
        Logger.debug(TAG, "@query - done");
        // The result is whatever the runnable left in the static field.
        return pinnedStructure;
    }



    /**
     * Normalises each CA string to one line and stores the whole structure; when the data list is
     * empty it stores nothing and returns false.
     */
    private boolean savePinnedCerts(PinningResponseStructure rraStructure) {
        Logger.debug(TAG, "@savePinnedCerts");

        boolean saveResult = false;
        final Gson gson = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create();
        List<ResponseData> rraDataList = rraStructure.getData();
        if (!rraDataList.isEmpty()) {
            // stripping all "\n" from the string
            for (ResponseData rData : rraDataList) {
                ArrayList<String> tmpList = new ArrayList<String>();
                for (String s : rData.CA) {
                    // Example: "-----BEGIN CERTIFICATE-----\nMIIB...\n-----END CERTIFICATE-----\n"
                    // becomes "-----BEGIN CERTIFICATE-----MIIB...-----END CERTIFICATE-----", the
                    // single-line form pemToBytes can read.
                    String tmpString = s.trim().replaceAll("\n", "");
                    tmpList.add(tmpString);
                }
                // The list is replaced inside the structure passed in, so the caller's object is
                // changed as well.
                rData.CA = tmpList;
            }

            String jsonString = gson.toJson(rraStructure);
            // NO_WRAP, so the stored text has no line breaks. readPinnedCerts decodes it with the
            // same flag.
            jsonString = Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);
            // The file and key names must match readPinnedCerts.
            final SharedPreferences sp = appContext.getSharedPreferences("pintrust", Context.MODE_PRIVATE);
            final SharedPreferences.Editor spe = sp.edit();
            spe.putString("shelf", jsonString);
            // commit() writes synchronously, so the data is persisted before this method returns.
            spe.commit();
            saveResult = true;
        } else {
            Logger.debug(TAG, "@savePinnedCerts - not saving since data is empty");
            saveResult = false;
        }
        Logger.debug(TAG, "@savePinnedCerts - saveResult : " + saveResult);
        return saveResult;

    }

    private PinningResponseStructure readPinnedCerts() {

        Logger.debug(TAG, "@readPinnedCerts");

        PinningResponseStructure structure = null;

        final SharedPreferences sp = appContext.getSharedPreferences("pintrust", Context.MODE_PRIVATE);
        // A missing key yields the default "", which is treated as nothing saved and gives a null
        // result.
        String rawText = sp.getString("shelf", "");
        if(rawText != null && !rawText.equals("")){

            // Decoding with NO_WRAP mirrors savePinnedCerts; malformed Base64 or JSON makes decode
            // or fromJson throw out of this method and on to getTrustManagers.
            String jsonString = new String(Base64.decode(rawText, Base64.NO_WRAP));
            AgentUtils.logLongMessage(TAG, "@readPinnedCerts : " + jsonString);
            structure = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create().fromJson(jsonString, PinningResponseStructure.class);
            Logger.debug(TAG, "@readPinnedCerts - done");

        }else{
            structure = null;
            Logger.debug(TAG, "@readPinnedCerts - done. Null.");
        }
        return structure;
    }

    /**
     * convert the pem string into a X509 certificate
     *
     * @param pemString
     *            the certificate in PEM form
     * @return the certificate, or null if it cannot be converted
     */
    public static X509Certificate pemToX509(String pemString) {
        X509Certificate certificate = null;
        Logger.debug(TAG, "@pemToX509");
        // A null string gives null; so does any parse failure, since every Throwable below is
        // caught and logged.
        if (pemString == null) {
            Logger.error(TAG, "@pemToX509 - Cert String is Null!");
            return null;
        }
        try {
            // making a X509 cert
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // pemToBytes returns null only when the text has no first line, as with an empty
            // string; no certificate is then built and null is returned.
            final byte[] pemBytes = pemToBytes(pemString);
            if (pemBytes != null) {
                // Making a X509 certificate!
                certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(pemBytes));
            }
        } catch (Throwable e) {
            Logger.debug(TAG, "@pemToX509 - Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return certificate;
    }

    /**
     * Reads only the first line of the text, cuts the BEGIN and END markers from it and
     * Base64-decodes what remains, so multi-line PEM must have its line breaks removed first, as
     * both callers do.
     */
    private static byte[] pemToBytes(String pemString) throws IOException {

        final StringReader sReader = new StringReader(pemString);
        final BufferedReader reader = new BufferedReader(sReader);

        final String BEGIN_TOKEN = "-----BEGIN CERTIFICATE-----";
        final String END_TOKEN = "-----END CERTIFICATE-----";
        String line = reader.readLine();
        if (line != null) {
            // Example: "-----BEGIN CERTIFICATE-----MIIB...-----END CERTIFICATE-----" loses its
            // 27-character header here, then everything from the END marker on, leaving "MIIB...".
            if (line.startsWith(BEGIN_TOKEN)) {
                line = line.substring(BEGIN_TOKEN.length());
            }

            if (line.endsWith(END_TOKEN)) {
                line = line.substring(0, line.indexOf(END_TOKEN));
            } else if (line.contains(END_TOKEN)) {
                line = line.substring(0, line.indexOf(END_TOKEN));
            }

            line = line.trim();

            // Invalid Base64 makes decode throw IllegalArgumentException, which reaches the
            // Throwable catch in pemToX509 and gives a null certificate.
            return Base64.decode(line, Base64.DEFAULT);
        } else {
            return null;
        }
    }

}

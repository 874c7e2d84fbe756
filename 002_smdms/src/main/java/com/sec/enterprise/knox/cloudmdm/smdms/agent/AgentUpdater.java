/*
 * Checks a remote content server for a newer build of this agent, then downloads it and installs
 * it through the enterprise application policy. A check first resolves a base URL through a GSLB
 * lookup on a handler thread. It then requests the agent URL to collect response headers and
 * compares the reported version with the installed one. Both steps block the caller on the shared
 * condition field until a callback opens it. The download uses an OkHttp client with pinned trust
 * managers, installation runs on its own thread while the caller waits, and a stored timestamp
 * lets isTimeForUpdate report whether a day has passed.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;
import android.text.format.DateUtils;

import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSBackup;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ContentTransferResponseInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GslbManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLContext;

public class AgentUpdater {

    /**
     * The tag carries the user id and the process suffix, so log lines from different users and
     * processes can be told apart.
     */
    static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:UMCJSAgentUpdator";

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static AgentUpdater instance = null;
    Context ctx = null;
    /**
     * Written by the transfer callbacks before they open condition; copied into the result only
     * after the second wait returns.
     */
    boolean updateAvailable = false;
    /**
     * Static, so every instance shares the last resolved value; it is read after the lookup wait
     * and by getAgentDownloadUrl.
     */
    static String baseUrl = null;
    /**
     * Replaced before each blocking phase. Callbacks and worker threads open whichever instance is
     * current, so a new one must exist before the work that opens it is posted.
     */
    ConditionVariable condition = null;
    private boolean busy = false;
    /**
     * Set by the installation thread before it opens condition, so the caller reads it only after
     * block() returns.
     */
    boolean installResult = false;

    /**
     * The context passed on the first call fixes the instance; contexts passed later are ignored.
     */
    public static AgentUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new AgentUpdater(context);
        }
        return instance;
    }

    /**
     * Keeps only the application context, so the long-lived singleton does not hold on to an
     * activity or service context passed in.
     */
    public AgentUpdater(Context context) {
        Logger.debug(TAG, "UMCJSAgentUpdator creating new instance");
        ctx = context.getApplicationContext();
    }

    /**
     * Returns true only when a base URL was resolved, the header request succeeded, and the remote
     * version is reported newer than the installed one. The calling thread blocks twice, so it
     * must not be a thread that the callbacks need in order to run.
     */
    public boolean isAgentUpdateAvailable() {

        boolean isUpdateExists = false;

            Logger.debug(TAG, "@isAgentUpdateAvailable");
            GslbManager.clearStoredData(ctx);
            Logger.debug(TAG, "@isAgentUpdateAvailable - current BASE_URL = " + baseUrl);

            // Starts closed, so block() below suspends the caller until it is opened; with no
            // timeout, the caller waits for as long as it stays closed.
            condition = new ConditionVariable(false);

            HandlerThread thread = new HandlerThread(
                    "== GSLB lookup thread and isAgentUpdateAvailable head call thread ==");
            // The same thread serves the lookup and later the header request, and it is quit once
            // the method is done.
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug(TAG, "@isAgentUpdateAvailable - GSLB lookup -> in new thread");
                    // The observer is handed this updater, which gives it access to baseUrl and
                    // the current condition.
                    GslbLookupObserver observer = new GslbLookupObserver(AgentUpdater.this);
                    GslbManager gslbManager = GslbManager.getInstance();
                    gslbManager.addObserver(observer);
                    gslbManager.lookup(ctx, "umc-cdn");
                    Logger.debug(TAG, "GslbLookup for UMCJSAgentUpdator started......");
                }
            });

            condition.block();

            Logger.debug(TAG, "@isAgentUpdateAvailable - updated BASE_URL = " + baseUrl);

            // With a null base URL no header request is made, and the method returns false.
            if (baseUrl != null) {
                long startTime = System.currentTimeMillis();
                // Each callback below sets updateAvailable and then opens updater.condition, which
                // releases the caller waiting at the second block().
                final ContentTransferManager ctm = new ContentTransferManager(ctx, startTime,
                        new AgentUpdateCallback(this) {
                            @Override
                            public void onTransferSuccess(ContentTransferResponseInfo responseInfo) {
                                Logger.debug(TAG, "@isAgentUpdateAvailable - onSuccess");
                                boolean bAvail = false;

                                if (responseInfo != null) {
                                    responseInfo.print();
                                    if (responseInfo.getResponseBundle() != null) {
                                        String strTotal = responseInfo.responseBundle
                                                .getString("Content-Length");
                                        String latestVersion = responseInfo.responseBundle
                                                .getString("x-amz-meta-apk-version");
                                        // Falls back to the second metadata header when the first
                                        // one is absent from the response.
                                        if (latestVersion == null) {
                                            latestVersion = responseInfo.responseBundle
                                                    .getString("x-ms-meta-apkversion");
                                        }

                                        Logger.debug(
                                                TAG,
                                                "@isAgentUpdateAvailable - onSuccess - strTotal: "
                                                        + strTotal);
                                        Logger.debug(
                                                TAG,
                                                "@isAgentUpdateAvailable - onSuccess - latestVersion: "
                                                        + latestVersion);

                                        // A missing or empty version leaves bAvail false, so the
                                        // result is treated as no update.
                                        if (latestVersion != null && !latestVersion.isEmpty()) {
                                            String currentVersion = AgentUtils.getVersionName(
                                                    updater.ctx, updater.ctx.getPackageName());
                                            Logger.debug(
                                                    TAG,
                                                    "@isAgentUpdateAvailable - onSuccess - currentVersion: "
                                                            + currentVersion);

                                            if (AgentUtils.isNewerThan(latestVersion, currentVersion))
                                                bAvail = true;
                                            else {
                                                bAvail = false;
                                            }
                                        }
                                    }
                                }

                                if (bAvail) {

                                    updater.updateAvailable = true;

                                } else {
                                    // Records the check time through JSBackup; isTimeForUpdate
                                    // measures its one-day interval from this stored timestamp.
                                    JSBackup.updateAgentUpdateTimeStamp(updater.ctx);
                                    updater.updateAvailable = false;
                                    Logger.debug(TAG,
                                            "@isAgentUpdateAvailable - onSuccess - There is no update for Agent "
                                                    + updater.ctx.getPackageName());
                                }
                                // Opened last, after updateAvailable is written, so the waiting
                                // caller sees the final value.
                                updater.condition.open();
                            }

                            @Override
                            public void onTransferFailure(ContentTransferResponseInfo responseInfo) {
                                Logger.debug(TAG, "@isAgentUpdateAvailable - onFailure");
                                if (responseInfo != null) {
                                    responseInfo.print();
                                    // These statuses are logged as "no update" and any other
                                    // status as a network issue. Both paths report no update and
                                    // leave the timestamp untouched.
                                    if (responseInfo.status == HttpURLConnection.HTTP_NOT_MODIFIED
                                            || responseInfo.status == HttpURLConnection.HTTP_FORBIDDEN
                                            || responseInfo.status == HttpURLConnection.HTTP_NOT_FOUND
                                            || responseInfo.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                        Logger.debug(TAG,
                                                "@isAgentUpdateAvailable - onFailure - No update avaiable for agent");
                                    } else {
                                        Logger.debug(TAG,
                                                "@isAgentUpdateAvailable - onFailure - Network issue"
                                                        + responseInfo.status);
                                    }
                                }

                                updater.updateAvailable = false;
                                updater.condition.open();
                            }

                            @Override
                            public void onTransferProgress(long jobId, int jobStep,
                                    long totalSteps) {
                                Logger.debug(TAG, "@isAgentUpdateAvailable - onProgress");
                            }
                        });
                // response headers to capture from the HEAD call
                ctm.requestTransfer("Content-Length");
                ctm.requestTransfer("x-amz-meta-apk-version");
                ctm.requestTransfer("x-ms-meta-apkversion");

                String downloadDir = ctx.getFilesDir().getPath().toString();
                final String headerFilePath = downloadDir + "/" + "agentHeader.temp";
                Logger.debug(TAG, "@isAgentUpdateAvailable - header file path = " + headerFilePath);

                // Removes any header file left by an earlier check before the request writes a new
                // one.
                File existingFile = new File(headerFilePath);
                if (existingFile.exists()) {
                    Logger.debug(
                            TAG,
                            "@isAgentUpdateAvailable - header file exists, now deleting it: "
                                    + existingFile.getAbsolutePath());
                    existingFile.delete();
                }

                // A fresh closed condition is required because the first one is already open;
                // reusing it would let block() return at once, before the callback had run.
                condition = new ConditionVariable(false);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG,
                                "@isAgentUpdateAvailable - call HEAD for agentUrl -> in new thread");
                        // Runs on the handler thread, which by now has finished the lookup task;
                        // getAgentDownloadUrl reads baseUrl at this point.
                        ctm.requestTransferTo(getAgentDownloadUrl(), headerFilePath);
                    }
                });
                condition.block();
                Logger.debug(TAG, "@isAgentUpdateAvailable - done");
                isUpdateExists = updateAvailable;
        }
        // Lets any queued messages finish and then ends the looper; this is reached whether or not
        // a base URL was found.
        thread.quitSafely();
        return isUpdateExists;
    }

    /**
     * Builds the URL from baseUrl and the last dot-separated segment of the package name. For
     * example, package "com.example.agent" with base B gives "B/agent". With no dot, lastIndexOf
     * returns -1, so the whole package name is used.
     */
    final String getAgentDownloadUrl() {
        String packName = ctx.getPackageName();
        String thisPackNameLastString = packName.substring(packName.lastIndexOf(".") + 1);
        Logger.debug(TAG, "@getAgentDownloadUrl - packName = " + packName);
        Logger.debug(TAG, "@getAgentDownloadUrl - thisPackNameLastString = "
                + thisPackNameLastString);

        String downloadUrl = baseUrl + "/" + thisPackNameLastString;
        Logger.debug(TAG, "@getAgentDownloadUrl - Download URL = " + downloadUrl);
        return downloadUrl;
    }

    /**
     * Returns true only if the download succeeds, the archive declares this app's own package
     * name, and the installer reports success.
     */
    public boolean downloadAndInstallUpdate() {
        String downloadDir = ctx.getFilesDir().getPath().toString();
        String filePath = downloadDir + "/" + "AGENT.apk";
        Logger.debug(TAG, "@downloadAndInstallUpdate - filePath: " + filePath);

        // Deletes a previous APK first, so a failed download cannot leave an old file behind to be
        // checked or installed.
        File existingFile = new File(filePath);
        if (existingFile.exists()) {
            Logger.debug(
                    TAG,
                    "@downloadAndInstallUpdate - agent apk file exists, now deleting it: "
                            + existingFile.getAbsolutePath());
            existingFile.delete();
        }

        boolean success = downloadFile(filePath, getAgentDownloadUrl());
        if (!success) {
            Logger.debug(TAG,
                    "@downloadAndInstallUpdate - download agent failed. Not continuing to installation");
            return false;
        }

        // Parses the downloaded archive; a null result means the file could not be read as a
        // package.
        PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(
                existingFile.getAbsolutePath(), 0);
        // A package name that differs from this app's causes the file to be deleted and false to
        // be returned.
        if (pi == null || pi.packageName == null || !pi.packageName.equals(ctx.getPackageName())) {
            Logger.debug(
                    TAG,
                    "@downloadAndInstallUpdate - downloaded agent is not this agent! Aborting installation...");
            if (existingFile.exists()) {
                Logger.debug(TAG,
                        "@downloadAndInstallUpdate - file deleted: "
                                + existingFile.getAbsolutePath());
                existingFile.delete();
                return false;
            }
        } else {
            Logger.debug(TAG,
                    "@downloadAndInstallUpdate - downloaded agent is this agent! :)");
        }
        Logger.debug(TAG,
                "@downloadAndInstallUpdate - download agent success! Proceed to installation");

        File checkingFile = new File(filePath);
        if (!checkingFile.exists()) {
            Logger.debug(TAG, "@downloadAndInstallUpdate - bad surprise! file doesn't exist!!");
            return false;
        } else {
            // A new closed condition is created before the thread starts, so that thread's open()
            // releases exactly this wait.
            condition = new ConditionVariable(false);
            final String apkPath = filePath;
            new Thread("Agent installation thread") {
                @Override
                public void run() {
                    Logger.debug(TAG, "@run _installApplication");
                    installResult = _installApplication(apkPath);
                    condition.open();
                    Logger.debug(TAG,
                            "@downloadAndInstallUpdate @run - after installation, result = "
                                    + installResult);
                }
            }.start();

            // The caller stays blocked until installation returns, then reads installResult, which
            // the thread set before opening the condition.
            condition.block();
            Logger.debug(TAG,
                    "@downloadAndInstallUpdate - after installation, result = " + installResult);
            return installResult;
        }
    }

    /**
     * Returns true only when a success status arrives and the whole body is written to dest. An
     * exception, a non-success status or a write error yields false.
     */
    public boolean downloadFile(String dest, String url) {
        Logger.debug(TAG, "@simpleDownloadOKHTTP");

        boolean bRet = false;
        File file = new File(dest);
        InputStream is = null;
        FileOutputStream os = null;

        Response response = null;

        OkHttpClient okHttpClient = new OkHttpClient();
        try
        {
            Logger.debug(TAG, "@simpleDownloadOKHTTP setupConnection setting single auth : "+url);
            // Builds a TLS context from the trust managers PinningManager supplies for this URL.
            // Any failure here falls back to PinningManager's strict socket factory rather than
            // the client default.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext()).getTrustManagers(url), null);
            okHttpClient.setSslSocketFactory( sslContext.getSocketFactory() );

        } catch (Throwable th) {
            Logger.debug(TAG, "@simpleDownloadOKHTTP setting ssl socket factory exception : " + th.getMessage());
            th.printStackTrace();
            okHttpClient.setSslSocketFactory(PinningManager.getStrictSocketFactory());
        }


        Request.Builder builder = new Request.Builder().url(url);

        Request requestBuilt = builder.build();
        Logger.debug(TAG, "@simpleDownloadOKHTTP - request built!");
        try
        {
            Logger.debug(TAG, "@simpleDownloadOKHTTP - calling the server");
            Call call = okHttpClient.newCall( requestBuilt );
            response = call.execute();

            if (response != null) {
                Logger.debug(TAG, "@simpleDownloadOKHTTP - Got response from server!");

                int code = response.code();
                boolean isStatsOK = response.isSuccessful();

                Logger.debug(TAG, "@simpleDownloadOKHTTP - code : " + code );
                Logger.debug(TAG, "@simpleDownloadOKHTTP - successful? : " +  isStatsOK);

                if (isStatsOK) {
                    Logger.debug(TAG, "@simpleDownloadOKHTTP - Success case");
                    try {
                        Logger.debug(TAG, "@simpleDownloadOKHTTP - Success case, writing response to destination");
                        ResponseBody body = response.body();
                        is = body.byteStream();
                        // Copies the body in chunks of 4096 bytes, flushing after each chunk,
                        // until read returns -1 at the end of the stream.
                        byte temp[] = new byte[4096];
                        os = new FileOutputStream(file);
                        response.body().contentLength();
                        int count = -1;
                        int total = 0;

                        while ((count = is.read(temp)) != -1) {
                            total = total + count;
                            os.write(temp, 0, count);
                            os.flush();
                        }
                        os.close();
                        bRet = true;
                    } catch (Throwable t) {
                        Logger.debug(TAG, "@simpleDownloadOKHTTP - Success case, exception when writing response to destination : " + t.getMessage());
                        t.printStackTrace();

                        // Deletes the partial file, so a truncated APK is not left at dest.
                        if ((file != null) && file.exists()) {
                            file.delete();
                        }
                        bRet = false;
                    } finally {
                        // Both streams are closed here even if they were already closed. An
                        // exception thrown by close reaches the outer catch and turns the result
                        // to false.
                        if (is != null)
                            is.close();
                        if (os != null)
                            os.close();
                    }
                    Logger.debug(TAG, "@simpleDownloadOKHTTP - Success case - done writing to file!");
                } else {
                    Logger.debug(TAG, "@simpleDownloadOKHTTP - Fail response!");
                    // Closing the body releases the connection when the status is not successful.
                    response.body().close();
                    // failure. Return false;
                    bRet = false;
                }
            } else {
                Logger.debug(TAG, "@simpleDownloadOKHTTP - NULL RESPONSE!");
            }
        } catch (Throwable th) {
            Logger.debug(TAG, "@simpleDownloadOKHTTP - exception caught : " + th.getMessage());
            th.printStackTrace();
            bRet = false;
        }

        return bRet;
    }

    /**
     * Grants read and execute on the APK to all users, since ownerOnly is false, then asks
     * ApplicationPolicy to install it. The update timestamp is written before the install call and
     * removed after it returns.
     */
    final boolean _installApplication(String dest) {

        Logger.debug(TAG, "_installApplication2 ---> USE MDM API to install package");
        boolean ret = false;
        File f = new File(dest);
        f.setExecutable(true, false);
        f.setReadable(true, false);
        // The enterprise device manager is looked up by the "enterprise_policy" service name and
        // supplies the ApplicationPolicy used for installation.
        EnterpriseDeviceManager dm = (EnterpriseDeviceManager) ctx.getApplicationContext()
               .getSystemService("enterprise_policy");
        ApplicationPolicy app = dm.getApplicationPolicy();

        JSBackup.updateAgentUpdateTimeStamp(ctx);

        Logger.debug(TAG, "_installApplication2 ---> (LAST LINE IN OLD APK)");

        ret = app.installApplication(dest, false);

        JSBackup.removeAgentUpdateTimeStamp(ctx);

        Logger.debug(TAG, "@_installApplication2 - installation result - " + ret);
        return ret;
    }

    /**
     * Returns true when at least one day, DAY_IN_MILLIS or 86,400,000 ms, has passed since the
     * stored timestamp. For example, a last time of 1,000,000 and a current time of 87,400,000
     * give a delta of exactly 86,400,000, so the result is true.
     */
    public boolean isTimeForUpdate() {
        Logger.debug(TAG, "@isTimeForUpdate");
        boolean timeForUpdate = false;
        long currentTime = System.currentTimeMillis(); // UTC
        long lastUpdateTime = JSBackup.readAgentUpdateTimeStamp(ctx);
        Logger.debug(TAG, "@isTimeForUpdate - current time = " + currentTime);
        Logger.debug(TAG, "@isTimeForUpdate - lastUpdateTime = " + lastUpdateTime);

        long timeDelta = currentTime - lastUpdateTime;
        Logger.debug(TAG, "@isTimeForUpdate - timeDelta = " + timeDelta);

        if (timeDelta >= DateUtils.DAY_IN_MILLIS) {
            timeForUpdate = true;
        }

        Logger.debug(TAG, "@isTimeForUpdate -> " + timeForUpdate);
        return timeForUpdate;
    }
}

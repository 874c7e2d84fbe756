/*
 * Reacts to package-removal and boot broadcasts, but only when UMCJSAgentApp.isMyKnox is set. If
 * the package named by MY_KNOX_EXPRESS_PACKAGE_NAME is uninstalled without being replaced, or is
 * missing at boot, simulateUnenrollPush feeds a synthetic UNENROLL push for the first stored
 * profile into the app's push handling. doSelfUninstall deactivates the admin, waits until it is
 * inactive and asks the container manager to uninstall, with package deletion and a delete screen
 * as fallbacks. When this app's own package is replaced, the receiver removes a staged APK, hands
 * off to MyKnoxUtils and re-sends the migration wakeup if a migration was in progress.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.MyKnoxUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.File;
import java.util.Set;

import org.json.JSONObject;

public class UMCJSAgentSelfUninstallerReceiver extends BroadcastReceiver {
    
    final static String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:" + "UMCJSAgentSelfUninstallerReceiver";
    
    /**
     * This package's removal or absence is what triggers the unenroll; the field is public, static
     * and not final.
     */
    public static String MY_KNOX_EXPRESS_PACKAGE_NAME = "com.sec.enterprise.knox.express";
    
    /**
     * Set on every onReceive to the receiver object handling the current broadcast.
     */
    private static UMCJSAgentSelfUninstallerReceiver instance = null;
    
    @Override
    public void onReceive(Context context, Intent myIntent) {
        instance = this;
        
        Logger.debug(TAG, "@onReceive - " + myIntent.getAction());
        
        // Every other agent build logs and returns here, so neither of the broadcasts below has
        // any effect for it.
        if (UMCJSAgentApp.isMyKnox) {
            Logger.debug(TAG, "@onReceive - this agent is MYKNOX manager");
        }
        else {
            Logger.debug(TAG, "@onReceive - Does nothing. UMCJSAgentSelfUninstallerReceiver is only for MYKNOX manager!");
            return;
        }
        
        Context appContext = context.getApplicationContext();
        
        if (myIntent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            
            // The name is the scheme-specific part of the intent data; for example,
            // "package:a.b.c" gives "a.b.c".
            String removedPackageName = getPackageName(myIntent);
            Logger.debug(TAG, "@onReceive - removed package name = " + removedPackageName);
            
            if (removedPackageName.equals(MY_KNOX_EXPRESS_PACKAGE_NAME)) {
                boolean replacing = myIntent.getBooleanExtra(
                        Intent.EXTRA_REPLACING, false);
                
                // A true replacing extra means the removal is one step of an update and the
                // package comes back, so no unenroll is done.
                if (replacing) {
                    Logger.debug(TAG, "@onReceive - MYKNOX APP is replaced ! - ignoring..");
                } else {
                    Logger.debug(TAG,
                            "@onReceive - MYKNOX app got uninstalled!! Do self uninstall now by simulating unenroll flow!");
                    simulateUnenrollPush();
                }
            } else if (removedPackageName.equalsIgnoreCase(context.getPackageName())) {
                
                // this is for self update
                boolean replacing = myIntent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                if (replacing) {
                    /* Remove AGENT.apk file before installing new one - START */
                    try {
                        // The path is the app's files directory plus "/AGENT.apk". A missing file
                        // or a failed delete does not stop the update steps below, because
                        // exceptions are only printed.
                        String path = context.getFilesDir().getPath().toString();
                        path = path + "/" + "AGENT.apk";
                        File file = new File(path);
                        file.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    
                    /* Remove AGENT.apk file before installing new one - END */
                    MyKnoxUtils.InstallUpdatedPackage(context);
                    
                    // STATE_OFF is passed in, and the check below treats that value as meaning no
                    // migration is in progress.
                    int lastStateBeforeReboot = MigrationEngine
                            .readStateNumberFromPersistent(context, MigrationEngine.STATE_OFF);
                    Logger.debug(TAG,
                            "@onReceive (self uninstaller) - lastStateBeforeReboot = "
                                    + lastStateBeforeReboot);
                    
                    // STATE_OFF means no migration was in progress. Any other state means migration
                    // was interrupted by the update, so the wakeup MigrationReceiver normally gets
                    // from its alarm is sent now.
                    if (lastStateBeforeReboot != MigrationEngine.STATE_OFF) {
                        // means migration process has been started and the self update has happened
                        Logger.debug(
                                TAG,
                                "@onReceive - migration has been started and self update happened, simulate the alarm wakeup call");
                        // Names MigrationReceiver explicitly, so only that receiver gets the
                        // wakeup action.
                        Intent retryIntent = new Intent(
                                UMCJSAgentApp.getInstance()
                                        .getApplicationContext(),
                                MigrationReceiver.class);
                        retryIntent.setAction("MIGRATION_ALARM_WAKEUP");
                        UMCJSAgentApp.getInstance().getApplicationContext()
                                .sendBroadcast(retryIntent);
                        Logger.debug(TAG, "@onReceive - broadcasted wakeup!");
                        
                    }
                    
                }
                
            } else {
                Logger.debug(TAG, "@onReceive - Not interested in the package : "
                        + removedPackageName);
            }
        } else if (myIntent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Logger.debug(TAG, "@onReceive - boot completed case, reconciling...");
            // At boot, a missing package is handled the same way as an uninstall broadcast.
            if (isPackageExisted(appContext, MY_KNOX_EXPRESS_PACKAGE_NAME)) {
                Logger.debug(TAG,
                        "@onReceive - myKNOX express exists in the device. Do nothing.");
            } else {
                Logger.debug(TAG,
                        "@onReceive - MYKNOX does not exists!! Do self uninstall now by simulating unenroll flow!");
                
                simulateUnenrollPush();
            }
        } else {
            Logger.debug(TAG, "@onReceive - stray intent!");
        }
        
    }
    
    /**
     * Returns null when the intent carries no data URI.
     */
    private String getPackageName(Intent intent) {
        Uri data = intent.getData();
        String pkg = null;
        if (data != null) {
            pkg = data.getSchemeSpecificPart();
        }
        return pkg;
    }
    
    /**
     * The work is posted to a newly started HandlerThread, so the caller, such as onReceive,
     * returns before the push is handled.
     */
    public static void simulateUnenrollPush() {
        
        Logger.debug(TAG, "@simulateUnenrollPush - posting");
        
        HandlerThread t = new HandlerThread("Simulate Unenroll Push");
        t.start();
        
        Handler h = new Handler(t.getLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                
                Logger.debug(TAG, "@simulateUnenrollPush");
                
                JSONObject obj = new JSONObject();
                try {
                    
                    // Only the first profile the set's iterator yields is used; an empty set makes
                    // next() throw NoSuchElementException, which the catch below handles.
                    Set<ProfileStorage.Profile> profiles = ProfileStorage.getProfiles(UMCJSAgentApp.getInstance().getApplicationContext());
                    String profileId = profiles.iterator().next().getId();

                    // The UNENROLL type plus the profile id under "sourceId" form the message
                    // handed to onPushMessage.
                    obj.put("message", PushStorage.PushMessage.PushMessageType.UNENROLL);
                    obj.put("sourceId", profileId);
                    
                    UMCJSAgentApp.getInstance().onPushMessage(obj);
                    
                } catch (Throwable t) {
                    Logger.debug(TAG, "@simulateUnenrollPush, exception : " + t.getMessage());
                    
                    t.printStackTrace();
                    // Any failure here, including no stored profile or an exception from
                    // onPushMessage, falls back to uninstalling directly.
                    UMCJSAgentSelfUninstallerReceiver
                            .doSelfUninstall(UMCJSAgentApp.getInstance()
                                    .getApplicationContext());
                }
                
                Logger.debug(TAG, "@simulateUnenrollPush - DONE!");
                
            }
        });
        Logger.debug(TAG, "@simulateUnenrollPush - posted!");
    }
    
    /*   ------------------------------
            doSelfUninstall - Deactivates the admin and auto self uninstalls the agent.
        ----------------------------------   */

    public static boolean doSelfUninstall(final Context context) {

        Logger.debug(TAG, "@doSelfUninstall");

        // Each call starts its own thread, and the posted task quits that thread's looper when it
        // finishes.
        final HandlerThread t = new HandlerThread("SELF UNINSTALL THREAD");
        t.start();
        final Handler h = new Handler(t.getLooper());

        h.post(new Runnable() {

            public void run() {

                try {

                    // Only MIGRATION_ENGINE_LICENSE_PHASE_1_FAILED changes the path; every other
                    // value, including no failure, goes on to deactivation.
                    int licenseFailureCode = MigrationEngine
                            .getMigrationLicenseFailureFlag();

                    // MIGRATION_ENGINE_LICENSE_PHASE_1_FAILED skips admin deactivation and uninstall
                    // and only runs migrationToolCleanUp.
                    if (licenseFailureCode != MigrationEngine.MIGRATION_ENGINE_LICENSE_PHASE_1_FAILED) {

                        Logger.debug(TAG, "@doSelfUninstall - deactivating admin!");

                        // Deactivation is requested first, because the container manager's
                        // self-uninstall is called only after the loop below sees the admin
                        // inactive.
                        UMCAdmin.deactivateAdminSliently(context);

                        // The "enterprise_policy" system service is cast to
                        // EnterpriseDeviceManager so the admin component's state can be polled.
                        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context
                                .getSystemService("enterprise_policy");
                        ComponentName name = new ComponentName(context,
                                UMCAdmin.class);

                        // wait until the admin is no longer active
                        int count = 0;
                        // Polls every 100 ms with no limit on the count; for example, 20 passes
                        // take about two seconds. An interrupt is logged and the loop goes on.
                        while (edm.isAdminActive(name)) {
                            count++;
                            try {

                                Logger.debug(TAG, "@doSelfUninstall, wait....." + "[" + count
                                        + "]");

                                Thread.sleep(100);
                                
                            } catch (InterruptedException e) {
                                Logger.debug(TAG, "@doSelfUninstall - exception in the loop");
                                e.printStackTrace();
                            }
                        }
                        Logger.debug(TAG,
                                "@doSelfUninstall - =======>>>>> this should be the last line being executed in UMCJS");

                        //do self DELETE
                        KnoxContainerManager.doSelfUninstall();
                        
                        Logger.debug(TAG, "@doSelfUninstall - result = false");

                    } else {
                        /* license activation failed */
                        MigrationEngine.migrationToolCleanUp();
                    }

                }

                catch (Throwable t) {
                    // Any Throwable from the steps above leads to two fallbacks in turn: deleting
                    // this package, and then a delete screen the user must confirm.
                    Logger.debug(
                            TAG,
                            "@doSelfUninstall - exception caught - check agent permission/license activation result");
                    t.printStackTrace();

                    Context appContext = context.getApplicationContext();

                    // The app context's own package name is passed for deletion.
                    boolean result = MigrationEngine.deletePackage(appContext,
                            appContext.getPackageName());

                    // Last attempt
                    if (!result) {
                        Logger.debug(
                                TAG,
                                "Now attempt to do self uninstall with Intent approach..");
                        // Now it needs user to click the OK dialog

                        String packageURI = "package:"
                                + "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox";
                        // This URI names the package given in the string above, not the value of
                        // getPackageName.
                        Uri packageUri = Uri.parse(packageURI);
                        Intent uninstallIntent = new Intent(
                                Intent.ACTION_DELETE, packageUri);
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // non-activity context such as the application object.
                        uninstallIntent
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        UMCJSAgentApp.getInstance().startActivity(uninstallIntent);
                        Logger.debug(TAG,
                                "Now attempt to do self uninstall with Intent approach..activity started");
                    }

                }
                // Reached after both the try path and the catch path, so the thread ends once its
                // single task is done.
                h.getLooper().quitSafely();
            }
        });

        // Returns false on every call, before the posted task has run; the outcome appears only in
        // the logs.
        return false;
    }
    
    public static boolean isPackageExisted(Context context, final String packageName) {
        Logger.debug(TAG, "@isPackageExisted");
        PackageManager pm = context.getPackageManager();
        try {
            // GET_META_DATA asks for metadata as well; only whether this call throws matters here.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "@isPackageExisted - package not found: " + packageName);
            // NameNotFoundException is the only case that reports the package as absent.
            return false;
        }
        return true;
    }
}

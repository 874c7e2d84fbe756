/*
 * Tracks a multi-step update and supplies the platform operations its steps need. Progress is kept
 * in a private SharedPreferences file named "data" as strings and bit flags, and each setter's
 * value must match what the matching getter parses. installKLMS copies a bundled APK out of the
 * assets and installs it through PackageHost, and it records the update or revert choice.
 * bindKLMSService later sends that choice in its intent. Success and failure are broadcast to the
 * destination package that Verifier reports. Active-admin lookup checks the owner user first and
 * then each persona id.
 */
package com.sec.enterprise.knox.UpdateService;

import android.annotation.SuppressLint;
import android.app.admin.IDevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.IBinder;
import android.os.PersonaManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.PackageHost;

/**
 * Class containing helper methods.
 */
@SuppressLint("NewApi")
public class Utils {
    private final static String TAG = "_UpdateService:Utils";

    /**
     * Intent constants for KLMS installation/upgrade
     */ 
    protected final static String ACTION_KLMS_UPDATE_START = "com.samsung.edm.intent.action.KLMS_UPDATE_START";
    protected final static String ACTION_KLMS_UPDATED = "com.samsung.edm.intent.action.KLMS_UPDATED";
    protected final static String ACTION_UPDATE_START = "com.samsung.edm.intent.action.UPDATE_START";
    /**
     * Extra that carries EXTRA_UPDATE_VALUE_UPDATE (0) or EXTRA_UPDATE_VALUE_REVERT (1) in the
     * intent bindKLMSService sends.
     */
    protected final static String EXTRA_UPDATE_STATE = "com.samsung.edm.intent.extra.UPDATE";
    protected final static String KLMS_PKG_NAME = "com.samsung.klmsagent";

    /**
     * Action used for both success and failure broadcasts, so receivers tell them apart only by
     * EXTRA_COMPLETE_STATUS (0 for success, otherwise the accumulated failure bits).
     */
    private final static String ACTION_UPDATE_COMPLETE = "com.samsung.edm.intent.action.MYKNOX_UPDATE_COMPLETE";
    private final static String EXTRA_COMPLETE_STATUS = "com.samsung.edm.intent.extra.MYKNOX_UPDATE_STATUS";
    private final static String EXTRA_ERROR_LOG = "com.samsung.edm.intent.extra.MYKNOX_UPDATE_ERRORLOG";

    protected final static String  UPDATE_SERVICE_PKGNAME ="com.sec.enterprise.knox.UpdateService";

    /**
     * KLMS update service constants
     */
    protected final static int EXTRA_UPDATE_VALUE_UPDATE = 0;
    /**
     * bindKLMSService picks between these two values from mShouldUpdate.
     */
    protected final static int EXTRA_UPDATE_VALUE_REVERT = 1;

    /**
     * Failure status constants
     */
    protected static final int SUCCESS = 0;
    /**
     * Distinct bits that setFailureFlag ORs together, so several failures can be reported at once;
     * for example FAILURE_DMAPP_MGR plus FAILURE_DPM is stored as 2 | 4 = 6, while SUCCESS (0)
     * means no bit is set.
     */
    protected static final int FAILURE_EDM_DB_OR_KLMS = 1 << 0;
    protected static final int FAILURE_DMAPP_MGR = 1 << 1;
    protected static final int FAILURE_DPM = 1 << 2;
    protected static final int FAILURE_VALIDATION = 1 << 3;

    /**
     * Parsed from the "upgrade_status" string: "onGoing" gives UPGRADE_ONGOING, "Done" gives
     * UPGRADE_DONE, and a missing or other value gives UPGRADE_NOTSTARTED.
     */
    protected static enum UpdateState {
        UPGRADE_NOTSTARTED,
        UPGRADE_ONGOING,
        UPGRADE_DONE,
    };

    /**
     * Stored as lower-case strings under "current_state" by setStateFlag; getStateFromMessage
     * folds these into the coarser UpdateService.State values.
     */
    protected static enum StateMessage {
        NOT_STARTED,
        MSG_START_UPDATE,
        MSG_EDM_DB_UPDATE,
        MSG_EDM_DB_REVERT,
        MSG_DMAPPMGR_DB_UPDATE,
        MSG_KLMS_DB_UPDATE,
        MSG_KLMS_DB_REVERT,
        MSG_DPM_UPDATE,
        MSG_PRE_COMPLETION,
        MSG_UPDATE_FAILED,
        MSG_UPDATE_SUCCEDED,
    };

    /**
     * Kept only in static memory and not persisted: installKLMS sets it and bindKLMSService reads
     * it, so a revert is sent only if installKLMS ran first in the same process; otherwise it
     * stays true.
     */
    private static boolean mShouldUpdate = true;
    /**
     * Path of the most recently extracted APK in the app data directory; PackageInstallObserver
     * keeps its own copy so it can delete that file.
     */
    private static String KLMSApkPath = null;

    private final static String KLMSApk_1_eng = "KLMS_1_e.apk";
    private final static String KLMSApk_2_eng = "KLMS_2_e.apk";
    /**
     * Default asset name; installKLMS switches to KLMSApk_2 only when the installed agent reports
     * versionCode 2.
     */
    private final static String KLMSApk_1 = "KLMS_1.apk";
    private final static String KLMSApk_2 = "KLMS_2.apk";


    /*
     * Set/Get Failure flag
     */
    protected static void setFailureFlag(Context ctx, int state) {
        // Reads the saved bits and ORs in the new ones, so flags only accumulate; for example a
        // saved 1 plus state 8 is stored as 9. commit() writes synchronously, so a later
        // getFailureFlag in sendUpdateFailedIntent sees the value.
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        int savedFailureFlag = getFailureFlag(ctx);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("failure_status", savedFailureFlag | state);
        editor.commit();
    }
    
    /**
     * Overwrites any earlier message rather than appending to it.
     */
    protected static void setFailureMsg(Context ctx, String msg) {
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("failure_msg", msg);
        editor.commit();
    }
    
    protected static String getFailureMsg(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        return sp.getString("failure_msg", "");
    }

    protected static int getFailureFlag(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns SUCCESS (0) when no failure has ever been recorded.
        return sp.getInt("failure_status", SUCCESS);
    }

    /*
     * Current Upgrade Status
     */
    protected static void setUpdateFlag(Context ctx) {
        // "onGoing" must match the literal that getUpdateStatus compares against.
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("upgrade_status", "onGoing");
        editor.commit();
    }

    /*
     * Current State Status
     */
    protected static void setStateFlag(Context ctx, StateMessage curState) {
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String state;
        // Each string here must match a branch in getStateMessage; "start_update" has no branch
        // there and reads back as NOT_STARTED, and NOT_STARTED or an unknown value is written as
        // "not_started".
        switch (curState) {
            case MSG_START_UPDATE:
                state = "start_update";
                break;
            case MSG_EDM_DB_UPDATE:
                state = "edm_db_update";
                break;
            case MSG_EDM_DB_REVERT:
                state = "edm_db_revert";
                break;
            case MSG_DMAPPMGR_DB_UPDATE:
                state = "dmappmgr_db_update";
                break;
            case MSG_KLMS_DB_UPDATE:
                state = "klms_db_update";
                break;
            case MSG_KLMS_DB_REVERT:
                state = "klms_db_revert";
                break;
            case MSG_DPM_UPDATE:
                state = "dpm_update";
                break;
            case MSG_PRE_COMPLETION:
                state = "pre_completion";
                break;
            case MSG_UPDATE_FAILED:
                state = "update_failed";
                break;
            case MSG_UPDATE_SUCCEDED:
                state = "update_success";
                break;
            case NOT_STARTED:
            default:
                state = "not_started";
        }
        editor.putString("current_state", state);
        editor.commit();
    }

    /**
     * Update and revert steps for the same store map to the same State, and both terminal messages
     * map to STATE_COMPLETE; for example MSG_KLMS_DB_REVERT gives STATE_KLMS_DB, and NOT_STARTED
     * or MSG_START_UPDATE gives STATE_IDLE.
     */
    protected static UpdateService.State getStateFromMessage(StateMessage msg) {
        UpdateService.State stateInfo;
        switch (msg) {
            case MSG_EDM_DB_UPDATE:
            case MSG_EDM_DB_REVERT:
                stateInfo = UpdateService.State.STATE_ENTERPRISE_DB;
                break;
            case MSG_DMAPPMGR_DB_UPDATE:
                stateInfo = UpdateService.State.STATE_DMAPPMGR_DB;
                break;
            case MSG_KLMS_DB_UPDATE:
            case MSG_KLMS_DB_REVERT:
                stateInfo = UpdateService.State.STATE_KLMS_DB;
                break;
            case MSG_DPM_UPDATE:
                stateInfo = UpdateService.State.STATE_DPM;
                break;
            case MSG_PRE_COMPLETION:
                stateInfo = UpdateService.State.STATE_PRE_COMPLETION;
                break;
            case MSG_UPDATE_FAILED:
            case MSG_UPDATE_SUCCEDED:
                stateInfo = UpdateService.State.STATE_COMPLETE;
                break;
            case NOT_STARTED:
            default:
                stateInfo = UpdateService.State.STATE_IDLE;
                break;
        }
        return stateInfo;
    }

    /**
     * The context is not used; the package name comes only from Verifier.
     */
    protected static String getUpdateSrcPkg(Context ctx) {
        return Verifier.getSrcPkg();
    }

    protected static String getUpdateDstPkg(Context ctx) {
        return Verifier.getDstPkg();
    }

    protected static UpdateState getUpdateStatus(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        UpdateState state = UpdateState.UPGRADE_NOTSTARTED;
        // An empty default means a never-written key falls through both comparisons and stays
        // UPGRADE_NOTSTARTED.
        String savedUpgradeStatus = sp.getString("upgrade_status", "");
        if (savedUpgradeStatus != null) {
            if (savedUpgradeStatus.equals("onGoing")) {
                state = UpdateState.UPGRADE_ONGOING;
            } else if (savedUpgradeStatus.equals("Done")) {
                state = UpdateState.UPGRADE_DONE;
            }
        } else {
            state = UpdateState.UPGRADE_NOTSTARTED;
        }
        Log.d(TAG, "Upg. state = " + state);
        return state;
    }

    protected static StateMessage getStateMessage(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        StateMessage state = StateMessage.NOT_STARTED;
        // Any string without a branch below, including the empty default, leaves the result at
        // NOT_STARTED.
        String savedStatus = sp.getString("current_state", "");
        if (savedStatus != null) {
            if (savedStatus.equals("edm_db_update")) {
                state = StateMessage.MSG_EDM_DB_UPDATE;
            } else if (savedStatus.equals("edm_db_revert")) {
                state = StateMessage.MSG_EDM_DB_REVERT;
            } else if (savedStatus.equals("dmappmgr_db_update")) {
                state = StateMessage.MSG_DMAPPMGR_DB_UPDATE;
            } else if (savedStatus.equals("klms_db_update")) {
                state = StateMessage.MSG_KLMS_DB_UPDATE;
            } else if (savedStatus.equals("klms_db_revert")) {
                state = StateMessage.MSG_KLMS_DB_REVERT;
            } else if (savedStatus.equals("dpm_update")) {
                state = StateMessage.MSG_DPM_UPDATE;
            } else if (savedStatus.equals("pre_completion")) {
                state = StateMessage.MSG_PRE_COMPLETION;
            } else if (savedStatus.equals("update_success")) {
                state = StateMessage.MSG_UPDATE_SUCCEDED;
            } else if (savedStatus.equals("update_failed")) {
                state = StateMessage.MSG_UPDATE_FAILED;
            }
        }
        return state;
    }

    /**
     * Writes "Done", so afterwards getUpdateStatus reports UPGRADE_DONE rather than
     * UPGRADE_NOTSTARTED.
     */
    protected static void clearUpdateFlag(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("upgrade_status", "Done");
        editor.commit();
    }
    
    protected static void sendUpdateCompleteIntent(Context ctx) {
        // Notify that the update is complete and successful
        String dst = Verifier.getDstPkg();
        // A broadcast is sent only when the destination package is known and installed; otherwise
        // the outcome is just logged.
        if (dst != null && Verifier.isPackageExisted(ctx, dst)) {
            Intent dstIntent = new Intent(ACTION_UPDATE_COMPLETE);
            dstIntent.putExtra(EXTRA_COMPLETE_STATUS, SUCCESS);
            dstIntent.setPackage(dst);
            // setPackage limits delivery to the destination, and FLAG_INCLUDE_STOPPED_PACKAGES
            // lets its receivers get the broadcast even if that app is in the stopped state.
            dstIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(dstIntent);
        } else {
            Log.d(TAG, "Dest Package doesnt exist to receive Update status");
        }
    }

    protected static void sendUpdateFailedIntent(Context ctx, String message) {
        // Notify that the update has failed, with the failure flags and log
        String dst = Verifier.getDstPkg();
        if (dst != null && Verifier.isPackageExisted(ctx, dst)) {
            Intent dstIntent = new Intent(ACTION_UPDATE_COMPLETE);
            // The status is the accumulated failure bits, so callers must set their flag before
            // calling; bindKLMSService sets FAILURE_EDM_DB_OR_KLMS first, so the receiver gets at
            // least 1.
            int res = getFailureFlag(ctx);
            dstIntent.putExtra(EXTRA_COMPLETE_STATUS, res);
            dstIntent.putExtra(EXTRA_ERROR_LOG, message);
            dstIntent.setPackage(dst);
            dstIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            ctx.sendBroadcast(dstIntent);
        } else {
            Log.d(TAG, "Dest Package doesnt exist to receive Update status");
        }
    }

    // temp service connection to bind/start KLMS
    private static ServiceConnection tempServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,IBinder service) {}
        public void onServiceDisconnected(ComponentName name) {}
    };
    protected static void bindKLMSService(Context cxt){
        //start service
        Intent i = new Intent(ACTION_KLMS_UPDATE_START);
        i.setPackage(KLMS_PKG_NAME);
        i.putExtra(EXTRA_UPDATE_STATE,  mShouldUpdate ? EXTRA_UPDATE_VALUE_UPDATE : EXTRA_UPDATE_VALUE_REVERT);

        // Binding through the application context ties the connection to the process rather than
        // to the caller's component.
        boolean bound =cxt.getApplicationContext().bindService ( i,tempServiceConnection,
                Context.BIND_AUTO_CREATE );
        Log.d( TAG,"bound status" +bound );
        if( !bound ){
            // This order matters: mark the destination admin removable, record the failure bit,
            // and only then broadcast, so the intent carries the flag.
            cleanUpOnValidationFailed( cxt );
            Utils.setFailureFlag( cxt,Utils.FAILURE_EDM_DB_OR_KLMS );
            Log.d( TAG,"send Failure as KLMS bind failed" );

            String error_msg= "KLMS BIND FAILED";
            try{
                // A fresh Exception's stack trace is appended to the message to show the call path
                // where the bind failure was detected.
                Exception e = new Exception();
                error_msg += Arrays.toString( e.getStackTrace() );
            }catch( Exception ex ){
            }

            Utils.sendUpdateFailedIntent( cxt, error_msg );
        }
    }



    /**
     * Deletes the copied APK as soon as the install callback arrives, whatever the returnCode; the
     * context and shouldUpdate arguments are not kept.
     */
    private static class PackageInstallObserver extends IPackageInstallObserver.Stub {
        private String KLMSApkPath = null;
        public PackageInstallObserver(Context ctx, String apkPath, boolean shouldUpdate) {
            KLMSApkPath = apkPath;
        }
        
        @Override
        public void packageInstalled(String packageName, int returnCode) throws RemoteException {
            Log.d(TAG, "packageInstalled");
            File KLMSApkFile = new File(KLMSApkPath);
            if (KLMSApkFile != null) {
                KLMSApkFile.delete();
            }
        }
    }

    /**
     * Only logs the deleted package name; the deletion result code is ignored.
     */
    static class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        Context mContext;
        
        PackageDeleteObserver(Context ctx) {
            mContext = ctx;
        }
        
        @Override
        public void packageDeleted(String name, int arg1) throws RemoteException {
            Log.d(TAG, "package deleted " + name);
        }
        
    }
    
    /**
     * Deletion is asynchronous and uses no flags; its outcome is only logged by
     * PackageDeleteObserver.
     */
    public static void uninstallPkg(Context ctx, String pkgName) {
        Log.d(TAG, "uninstall KLMS again");
        PackageDeleteObserver obs = new PackageDeleteObserver(ctx);
        PackageManager pm = ctx.getPackageManager();
        pm.deletePackage(pkgName, obs, 0);
    }
    

    /**
     * Undoes the policies that would block removal of this package: uninstallation is re-enabled,
     * then the package is taken off the force-stop and clear-data blacklists. The package is then
     * deleted.
     */
    public static void selfUninstall(Context ctx) {
        Log.d(TAG, "self uninstall");
        String myPackage = "com.sec.enterprise.knox.UpdateService";
        // revert back application policy of uninstall and blacklist
        try { 
            EnterpriseDeviceManager edm = new EnterpriseDeviceManager( ctx );
            ApplicationPolicy appPolicy = edm.getApplicationPolicy(); 
            appPolicy.setApplicationUninstallationEnabled( myPackage );
            // The inner catch lets deletion still go ahead when the blacklist calls throw.
            try {
                List<String> pkgs = new ArrayList<String>();
                pkgs.add( myPackage );
                boolean res = appPolicy.removePackagesFromForceStopBlackList( pkgs );
                Log.d( TAG,"blacklist forcestop - "+  res );

                res = appPolicy.removePackagesFromClearDataBlackList( pkgs ) ;
                Log.d( TAG,"blacklist cleardata - "+  res );

            }catch( Exception ex ){
                Log.d( TAG,"Its ok if policy is not reverted " );
                ex.printStackTrace();
            }

            PackageDeleteObserver obs = new PackageDeleteObserver(ctx);
            PackageManager pm = ctx.getPackageManager();
            // Deletes by the running app's own package name from ApplicationInfo, not by the
            // literal used for the policy calls.
            pm.deletePackage(ctx.getApplicationInfo().packageName, obs, 0);

        } catch (Exception ex){
            Log.d(TAG, "exception " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Copies through a 1 KB buffer until read returns -1. The streams are left open, and the
     * caller's try-with-resources closes them.
     */
    private static void extractAPK(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Extracts the matching bundled APK into the data directory and makes it world-readable. It
     * turns package verification off if it was on and starts the install. Every failure is only
     * printed, so the caller gets no result.
     */
    protected static void installKLMS(Context ctx, boolean shouldUpdate) {
        Log.d(TAG, "installKLMS");
        String KLMSApkName;
        // Allows replacing an already installed agent and forces installation to internal storage.
        int installFlags = PackageManager.INSTALL_REPLACE_EXISTING | PackageManager.INSTALL_INTERNAL;

        PackageManager pm = ctx.getPackageManager();
        KLMSApkName = KLMSApk_1;
        try{
                // If the installed agent has versionCode 2, the KLMS_2 asset is used. Any other
                // version, or an exception such as the package being absent, keeps KLMS_1.
                if( pm.getPackageInfo(KLMS_PKG_NAME,0).versionCode == 2 )
                        KLMSApkName = KLMSApk_2;
        }catch(Exception e ) {
                e.printStackTrace();
        }

        // copy apk to app directory
        boolean verifierEnabled = false;
        try {
            KLMSApkPath = ctx.getApplicationInfo().dataDir + "/" + KLMSApkName;
            InputStream in = ctx.getAssets().open(KLMSApkName);
            OutputStream out = new FileOutputStream(KLMSApkPath);
            // Java 9 try-with-resources on existing variables closes both streams once the copy
            // and install call finish or throw.
            try (in; out) {
                // copy APK to /data folder
                extractAPK(in, out);
                File KLMSApkFile = new File(KLMSApkPath);
                // The file sits in the app's private data directory, so it is made readable by all
                // users for the installer to open it.
                KLMSApkFile.setReadable(true, false);

                try {
                    // The setting defaults to 1 when absent. Only when it was 1 is it set to 0 and
                    // remembered, so the finally block restores it to 1 and never turns on a
                    // verifier that was already off.
                    if (Settings.Global.getInt(ctx.getContentResolver(), "package_verifier_enable", 1) == 1) {
                        Settings.Global.putInt(ctx.getContentResolver(), "package_verifier_enable", 0);
                        verifierEnabled = true;
                    }
                } catch (Exception e) {}
                
                // Install package using default package manager
                KLMSApkPath = ctx.getApplicationInfo().dataDir + "/" + KLMSApkName;
                // Both the observer's path and mShouldUpdate are fixed before the install starts,
                // so the cleanup and a later bindKLMSService see this call's values.
                PackageInstallObserver obs = new PackageInstallObserver(ctx, KLMSApkPath, shouldUpdate);
                mShouldUpdate = shouldUpdate;
                PackageHost.installPackage(pm, Uri.fromFile(KLMSApkFile), obs, installFlags, null);
                
                // The finally block still runs on this return, so the verifier setting is restored
                // as soon as installPackage returns.
                return;
            } catch (Exception e) {
                // Failed to install KLMS - cannot continue
                e.printStackTrace();
            }
        } catch (Exception e1) {
            // Failed to extract assets - cannot continue
            e1.printStackTrace();
        } finally {
            // re-enable package verification if it was turned off above
            if (verifierEnabled) {
                try {
                    Settings.Global.putInt(ctx.getContentResolver(), "package_verifier_enable", 1);
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Writes straight to the system enterprise database and sets canRemove = 1 on the ADMIN_INFO
     * rows whose adminUid is the destination package's uid. It returns true when the update ran
     * without an exception, even if no row matched. It returns false when the package is not
     * installed or the database work throws.
     */
    protected static boolean cleanUpOnValidationFailed(Context ctx) {
        boolean status = false;
        String pkgName = getUpdateDstPkg(ctx);
        SQLiteDatabase DB = null;
        int saved_uid = getUidForPackageName(ctx,pkgName);
        if( saved_uid == -1 ){
            Log.d(TAG, "Dest Package doesnt exist");
        } else {
            try {
                DB = SQLiteDatabase.openDatabase("/data/system/enterprise.db", null, SQLiteDatabase.OPEN_READWRITE);
                // marking can remove flag as true
                ContentValues values = new ContentValues();
                values.put("canRemove", 1);
                DB.beginTransaction();
                DB.update("ADMIN_INFO", values, "adminUid=?", new String[] {
                        String.valueOf(saved_uid)
                });
                DB.setTransactionSuccessful();
                status = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (DB != null) {
                    // Ending the transaction commits only if setTransactionSuccessful was reached
                    // and rolls back otherwise; DB is null if openDatabase threw, so there is
                    // nothing to end.
                    DB.endTransaction();
                    DB.close();
                }
            }
        }
        return status;
    }
    
    /**
     * Blocks the calling thread, polling every 100 ms with no timeout until the admin is no longer
     * active; an interrupt is only printed and the loop keeps waiting.
     */
    protected static void removeActiveAdmin(Context ctx, ComponentName compName) {
        // Remove current ComponentName from the Active Admin List
        EnterpriseDeviceManager emdm = new EnterpriseDeviceManager(ctx);
        Log.d(TAG, "removeActiveAdmin : (" + compName + ")");
        emdm.removeActiveAdmin(compName);
        // Wait until component is removed
        while (emdm.isAdminActive(compName) == true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, compName + " removed");

    }
    
    /**
     * Returns -1 when the package is not installed; callers such as cleanUpOnValidationFailed test
     * for that value.
     */
    protected static int getUidForPackageName(Context ctx, String packageName) {
        int uid = -1;
        try {
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(packageName, 0);
            uid = info.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "exception " + e.toString());
        }
        return uid;
    }
    
    /**
     * Resolves the uid to a package name first and then uses the package-name search across the
     * owner and persona users.
     */
    protected static ComponentName getActiveAdminComponentName(Context ctx, int uid) {
        String pkgName = getPackageNameForUid(ctx, uid);
        return getActiveAdminComponentName(ctx, pkgName);
    }
    
    protected static String getPackageNameForUid(Context ctx, int uid) {
        String pkgName = null;
        try {
            pkgName = ctx.getPackageManager().getNameForUid(uid);
        } catch (Exception e) {
            Log.d(TAG, "Exception in getPackageNameForUid : " + Log.getStackTraceString(e));
        }
        return pkgName;
    }

    protected static ComponentName getActiveAdminComponentName(Context ctx, String pkgName) {
    	// The persona service is looked up by its string name and is used only when the owner user
    	// has no matching admin.
    	PersonaManager mPersonaManager = (PersonaManager)ctx.getSystemService("persona");
        IDevicePolicyManager mDPMService = IDevicePolicyManager.Stub.asInterface(ServiceManager.getService(Context.DEVICE_POLICY_SERVICE));

        try {
            // The owner user is searched first, and the first matching component returned is used.
            // A RemoteException from the policy service ends the search with null.
            ComponentName cmpName = getActiveAdminInPackage(mDPMService.getActiveAdmins(UserHandle.USER_OWNER),
                    pkgName);

            if (cmpName == null) {
                int uids[] = mPersonaManager.getPersonaIds();
                // A null or empty persona list ends the search with null.
                if (uids == null || uids.length <=0 ) {
                    Log.d(TAG, "NO PERSONA - NO ACTIVE FOUND IN OWNER - FAILED");
                    return null;
                }
                // Personas are tried in the order getPersonaIds returns them, and the first one
                // with a matching admin wins.
                for (int i = 0; i < uids.length; i++) {
                    cmpName = getActiveAdminInPackage(mDPMService.getActiveAdmins(uids[i]), pkgName);
                    if (cmpName != null) {
                        return cmpName;
                    }
                }
                return null;
            }
            return cmpName;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Linear search for the first component whose package name equals pkgName. Null entries or
     * null package names are logged and skipped, and a null or empty list gives null.
     */
    private static ComponentName getActiveAdminInPackage(List<ComponentName> cmpNames, String pkgName) {
        if (cmpNames != null && cmpNames.size() > 0) {
            for (int i = 0; i < cmpNames.size(); i++) {
                if(cmpNames.get(i) != null && cmpNames.get(i).getPackageName() != null) {
                	  if (pkgName.equals(cmpNames.get(i).getPackageName())) {
				              Log.d(TAG, "FOUND component name for the package");
                        return cmpNames.get(i);
                    }
                } else {
                	  Log.d(TAG, "COMPONENT/PACKAGE NAME is returned as NULL " + cmpNames.get(i));
                }
            }
        }
        return null;
    }
}

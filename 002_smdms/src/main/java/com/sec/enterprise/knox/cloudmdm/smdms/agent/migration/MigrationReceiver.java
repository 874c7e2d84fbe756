/*
 * Routes the broadcasts that drive the migration: an external DO_MIGRATION_NOW trigger,
 * connectivity changes, boot completion and the internal alarm wakeup from MigrationAlarmManager.
 * The trigger starts migration at step 1 only when no migration state is stored and the required
 * package is installed. The other broadcasts re-arm or cancel the alarm and call resumeMigration,
 * which reads the stored state and runs the matching MigrationEngine step. All engine work is
 * posted to the static handler theMainMigrationThread, which MigrationToolAckReceiver also posts
 * to, so queued steps run one after another on its thread.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class MigrationReceiver extends BroadcastReceiver {
    final static String TAG = ("[" + UserHandle.myUserId() + "]UMCJSAgent:" + "MigrationReceiver");
    public static final String MIGRATION_TRIGGER_INTENT = "DO_MIGRATION_NOW"; // the one we are listening too!
    public static final String MIGRATION_ALARM_WAKUP_CALL = "MIGRATION_ALARM_WAKEUP"; // internal, not for external
    public static final String CENTRIFY_MYKNOX_MANAGER_PACKAGENAME = "com.samsung.knoxpb.mdm";

    /**
     * Shared with MigrationToolAckReceiver and replaced on every broadcast this class receives, so
     * new posts always go to the newest looper.
     */
    public static Handler theMainMigrationThread = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.debug(TAG, "@onReceive - ACTION   ---->   " + intent.getAction());

        // create the main migration thread on every intent received; the previous one ends once
        // the work already posted to it is done
        if (theMainMigrationThread != null) {
            theMainMigrationThread.getLooper().quitSafely();
        }
        // Work already queued on the old looper keeps draining on that thread, while posts from
        // here on go to this new one.
        HandlerThread migrationThread = new HandlerThread("UJAM migration thread");
        migrationThread.start();
        theMainMigrationThread = new Handler(migrationThread.getLooper());

        if (intent.getAction().equals(MIGRATION_TRIGGER_INTENT)) {
            // we only do migration if the agent was not previously migrated or is not currently being migrated
            int lastStateBeforeReboot = MigrationEngine.readStateNumberFromPersistent(context, -5);
            Logger.debug(TAG, "@onReceive - lastStateBeforeReboot = " + lastStateBeforeReboot);

            if (lastStateBeforeReboot != -5) {
                Logger.debug(TAG, "@onReceive - migration has been started/done. Ignoring migration trigger intent.");
            } else {
                // Without the named package installed, the trigger is only logged and no state is
                // stored, so a later trigger can still start migration.
                if(isPackageExisted(context, CENTRIFY_MYKNOX_MANAGER_PACKAGENAME)){
                    Logger.debug(TAG, "================================================================");
                    Logger.debug(TAG, "====================== UJAM MIGRATION BEGIN ====================");
                    Logger.debug(TAG, "================================================================");
                    theMainMigrationThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // The state is stored before step 1 runs, so if the process dies
                            // during the step, resumeMigration later sees STATE_TRIGGERED and runs
                            // step 1 again.
                            MigrationEngine.saveStateNumberToPersistent(context, MigrationEngine.STATE_TRIGGERED);
                            new MigrationEngine(context).execute_step1_enrollment();
                        }
                    });
                }else{
                    Logger.debug(TAG, "@onReceive - Centrify MyKNOXManager does not exist. Migration will not happen!");
                }
            }
        } else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
            boolean connected = true;
            // A missing extra counts as no connectivity. This value is only logged, because the
            // check below overwrites it.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            if( noConnectivity ) {
                connected = false;
            }
            Logger.debug(TAG,"Connected : " + connected);

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // The decision rests on the active network alone: a null NetworkInfo, as when no
            // network is up, counts as disconnected.
            connected = networkInfo != null && networkInfo.isConnected();
            Logger.debug(TAG,"Connected : " + connected);
            if(!connected){
                // alarm turn off
                MigrationAlarmManager.getInstance(context).turnOffAlarm();
            }else{
                // alarm turn on and the same previous interval is used
                MigrationAlarmManager.getInstance(context).reinitialize();

                // resume migration now that connectivity is established
                resumeMigration(context);
            }
        } else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
               intent.getAction().equals(MIGRATION_ALARM_WAKUP_CALL)) {
            // alarm wakeup or boot completed
            if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
                // if intent is boot completed, then restart the alarm
                Logger.debug(TAG,"@onReceive - boot completed, reinitializing the alarm");
                // Alarms set through AlarmManager do not survive a reboot, so boot completion
                // re-arms it before resuming.
                MigrationAlarmManager.getInstance(context).reinitialize();
            }
            // code for resuming migration
            resumeMigration(context);
        } else {
            Logger.debug(TAG, "@onReceive - stray intent!");
        }
    }

    private void resumeMigration(final Context context){
        // mInProgress is checked on the broadcast thread before anything is posted; while it is
        // set, the wakeup or boot broadcast is dropped and no step is queued.
        if(MigrationEngine.mInProgress){
            Logger.debug(TAG,"@resumeMigration - migration is still in progress (app is not yet killed), ignore alarm or boot complete intent");
        }else {
            // continue the migration from the last persisted state
            theMainMigrationThread.post(new Runnable() {
                @Override
                public void run() {
                    // The state is read inside the posted task, so it reflects whatever earlier
                    // tasks on this looper saved; STATE_OFF is the fallback when nothing is
                    // stored.
                    int lastStateBeforeReboot = MigrationEngine.readStateNumberFromPersistent(context, MigrationEngine.STATE_OFF);
                    Logger.debug(TAG, "@resumeMigration - lastStateBeforeReboot = " + lastStateBeforeReboot);
                    // Each stored state selects one engine step. For example,
                    // MigrationToolAckReceiver saves STATE_CONTAINER_MIGRATED on a successful tool
                    // result, and this switch then resumes at step 4.
                    switch (lastStateBeforeReboot) {
                        case MigrationEngine.STATE_TRIGGERED:
                            Logger.debug(TAG, "Migration continuing @state --> 1");
                            new MigrationEngine(context).execute_step1_enrollment();
                            break;
                        case MigrationEngine.STATE_INITIALIZED_MIGRATION:
                            Logger.debug(TAG, "Migration continuing @state --> 2");
                            new MigrationEngine(context).execute_step2_changeOwnerShip();
                            break;
                        case MigrationEngine.STATE_MIGRATION_TOOL_READY_FOR_LAUNCH:
                            Logger.debug(TAG, "Migration continuing @state --> 3");
                            new MigrationEngine(context).execute_step3_launchAndWaitForMigrationResult();
                            break;
                        case MigrationEngine.STATE_CONTAINER_MIGRATED:
                            Logger.debug(TAG, "Migration continuing @state --> 4");
                            new MigrationEngine(context).execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent();
                            break;
                        case MigrationEngine.STATE_MIGRATION_SUCCESS:
                            Logger.debug(TAG, "Migration continuing @state --> 5");
                            new MigrationEngine(context).execute_step5_postMigrationCleanUp();
                            break;
                        case MigrationEngine.STATE_MIGRATION_FAILURE:
                            Logger.debug(TAG, "Migration continuing @state --> 6");
                            // the original error is not known here, pass an empty string
                            new MigrationEngine(context).execute_step5b_migrationFailureCleanUp("");
                            break;
                        // Any value without a case is treated as a finished migration. The
                        // component is disabled so the system stops delivering these broadcasts to
                        // it, and the alarm and its stored interval are removed.
                        default:
                            Logger.debug(TAG, "Migration was done before");
                            MigrationReceiver.disableMigrationReceiver(context);
                            MigrationAlarmManager.getInstance(context).turnOffAlarm();
                            return;
                    }
                }
            });
        }
    }

    public static void enableMigrationReceiver(Context context) {
        Logger.debug(TAG, "@enableMigrationReceiver");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getApplicationContext(), MigrationReceiver.class);
        // DONT_KILL_APP keeps the app process running while the component's enabled state changes.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableMigrationReceiver(Context context) {
        Logger.debug(TAG, "@disableMigrationReceiver");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getApplicationContext(), MigrationReceiver.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns true when getPackageInfo finds the package and false when it throws
     * NameNotFoundException.
     */
    public static boolean isPackageExisted(Context context, String targetPackage){
        PackageManager pm=context.getApplicationContext().getPackageManager();
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}

/*
 * Handles the completion broadcast from the migration tool and picks the next migration step from
 * its status bitmask. The work runs as a task on the handler shared with MigrationReceiver, which
 * is created here if this process has none yet. Success, or only the DPM and DMAPPMGRDB bits,
 * saves STATE_CONTAINER_MIGRATED and runs step 4. The validation bit leads to failure cleanup. The
 * KLMS_EDMDB bit clears the tool's data and relaunches step 3 until a budget of three retries,
 * kept in the Migration_SP preferences, is spent, and then fails. Each branch saves its state
 * before running its step, so resumeMigration can pick it up after a restart.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;

import java.util.ArrayList;
import java.util.List;

public class MigrationToolAckReceiver extends BroadcastReceiver {
   final static String TAG = ("[" + UserHandle.myUserId() + "]UMCJSAgent:" + "MigrationToolAckReceiver");
   /**
    * The extra under the name below carries an int whose bits are tested against the CODE_ values.
    */
   private static final String MIGRATION_TOOL_ACK_INTENT = "com.samsung.edm.intent.action.MYKNOX_UPDATE_COMPLETE";
   private static final String MIGRATION_TOOL_ACK_INTENT_EXTRA = "com.samsung.edm.intent.extra.MYKNOX_UPDATE_STATUS";

   private static final String RETRY_KEY ="RETRY_KEY";
   /**
    * The failure codes are single bits, so one status can combine several; for example 6 means DPM
    * and DMAPPMGRDB both failed, and 0 is a clean success.
    */
   private static final int CODE_SUCCESS = 0;
   private static final int CODE_FAIL_KLMS_EDMDB = 1;
   private static final int CODE_FAIL_DPM = 2;
   private static final int CODE_FAIL_DMAPPMGRDB = 4;
   private static final int CODE_FAIL_VALIDATION_ERROR = 8;

    @Override
    public void onReceive(final Context context, final Intent intent) {
       Logger.debug(TAG, "@onReceive - " + intent.getAction());

       // The handler is static and set only by MigrationReceiver, so it can be null when this ack
       // arrives in a fresh process; a new one is created so the task can still be posted.
       if (MigrationReceiver.theMainMigrationThread == null) {
           Logger.debug(TAG, "@onReceive - main migration Thread is null, recreating...");
           HandlerThread migrationThread = new HandlerThread("UJAM migration thread");
           migrationThread.start();
           MigrationReceiver.theMainMigrationThread = new Handler(migrationThread.getLooper());
       }

       if (intent.getAction().equals(MIGRATION_TOOL_ACK_INTENT)) {
          // Using Handler to ensure that there will be only one Thread running (to avoid red-flags by synchronizing)
          MigrationReceiver.theMainMigrationThread.post(new Runnable() {
             @Override
             public void run() {
                 // A missing extra reads as CODE_SUCCESS, so the flow continues to step 4.
                 final int migrationResult = intent.getIntExtra(MIGRATION_TOOL_ACK_INTENT_EXTRA, CODE_SUCCESS);
                 Logger.debug(TAG, "@onReceive - migration result = " + migrationResult);
                 // Null when the tool sent no error log; the value is passed as-is to failure
                 // cleanup.
                 final String migrationFailLog = intent.getStringExtra("com.samsung.edm.intent.extra.MYKNOX_UPDATE_ERRORLOG");
                 AgentUtils.logLongMessage(TAG,"@onReceive - fail log = " + migrationFailLog);

                 // A result with several failure bits is handled as its gravest one: validation,
                 // then the enterprise DB. The dpm and dmapp bits alone are a semi-success.
                 switch ((migrationResult & CODE_FAIL_VALIDATION_ERROR) != 0 ? CODE_FAIL_VALIDATION_ERROR
                         : (migrationResult & CODE_FAIL_KLMS_EDMDB) != 0 ? CODE_FAIL_KLMS_EDMDB : migrationResult) {
                    case CODE_SUCCESS: {
                        Logger.debug(TAG, "@onReceive - migration result = success, continuing..");
                        MigrationEngine.saveStateNumberToPersistent(context, MigrationEngine.STATE_CONTAINER_MIGRATED);
                        new MigrationEngine(context).execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent();
                        break;
                    }
                    case CODE_FAIL_KLMS_EDMDB: {
                        // retry the migration tool on this failure, at most 3 times
                        int retryCounter = readRetryValue(context);
                        // -8 is the marker readRetryValue returns when no counter is stored, so
                        // the first failure of this kind seeds the budget with 3.
                        if (retryCounter == -8) {
                            Logger.debug(TAG, "@onReceive, case CODE_FAIL_KLMS_EDMDB, intializing retry value to 3");
                            retryCounter = 3;
                            writeRetryValue(context, retryCounter);
                        }

                        // Trace: across the first three failures the counter reads 3, 2 and 1, and
                        // each time step 3 is relaunched and one less is stored. The fourth
                        // failure reads 0 and goes to failure cleanup, so the tool is relaunched
                        // at most three times.
                        if (retryCounter <= 0) {
                            // now perform as usual what we did for failure cases...
                            Logger.debug(TAG, "@onReceive - CODE_FAIL_KLMS_EDMDB case, retried 3 times - now go failure case");
                            MigrationEngine.saveStateNumberToPersistent(context, MigrationEngine.STATE_MIGRATION_FAILURE);
                            new MigrationEngine(context).execute_step5b_migrationFailureCleanUp(migrationFailLog);
                        } else {
                            try { // delete the data of the migration tool apk
                                // The wipe is bracketed by removing the package from the
                                // clear-data blacklist and adding it back, so the blacklist ends
                                // the same as it started.
                                EnterpriseDeviceManager EDM = (EnterpriseDeviceManager) context.getApplicationContext().getSystemService("enterprise_policy");
                                ApplicationPolicy aPolicy = EDM.getApplicationPolicy();
                                List<String> list = new ArrayList<String>();

                                // take the migration tool app off the clear-data blacklist
                                list.add("com.sec.enterprise.knox.UpdateService");
                                aPolicy.removePackagesFromClearDataBlackList(list);

                                aPolicy.wipeApplicationData("com.sec.enterprise.knox.UpdateService");

                                // put it back on the clear-data blacklist
                                aPolicy.addPackagesToClearDataBlackList(list);
                            }
                            catch (Throwable t) {
                                // Any failure while clearing is only logged, so the relaunch below
                                // still happens.
                                Logger.debug(TAG, "@onReceive - CODE_FAIL_KLMS_EDMDB case, exception happened when clearing migration tool app data! Continuing...");
                                Logger.debug(TAG, "@onReceive - CODE_FAIL_KLMS_EDMDB case : " + t.getMessage());
                                t.printStackTrace();
                            }

                            Logger.debug(TAG, "@onReceive - CODE_FAIL_KLMS_EDMDB case, retrying... attempts left : " + retryCounter);
                            // The state is saved before relaunching so that a resume after a
                            // restart re-enters step 3; the decremented counter is written only
                            // after the step call returns.
                            MigrationEngine.saveStateNumberToPersistent(context, MigrationEngine.STATE_MIGRATION_TOOL_READY_FOR_LAUNCH);
                            new MigrationEngine(context).execute_step3_launchAndWaitForMigrationResult();
                            writeRetryValue(context, --retryCounter);
                        }

                        break;
                    }

                    // this case means that migration was semi-success
                    case CODE_FAIL_DPM:
                    case CODE_FAIL_DMAPPMGRDB:
                    // This constant expression is 6, the status where both of these bits are set.
                    case CODE_FAIL_DPM + CODE_FAIL_DMAPPMGRDB: {
                        Logger.debug(TAG, "@onReceive - migration result = success with dpm,dmapp error, continuing..");
                        MigrationEngine.saveStateNumberToPersistent(context, MigrationEngine.STATE_CONTAINER_MIGRATED);
                        new MigrationEngine(context).execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent();
                        break;
                    }
                    case CODE_FAIL_VALIDATION_ERROR: {
                        Logger.debug(TAG, "@onReceive - migration result - agent/apk validation failed - go to failure case");
                        MigrationEngine.saveStateNumberToPersistent(context, MigrationEngine.STATE_MIGRATION_FAILURE);
                        new MigrationEngine(context).execute_step5b_migrationFailureCleanUp(migrationFailLog);
                        break;
                    }
                    // Any other value, such as 16 or 18, which carry no validation or KLMS_EDMDB
                    // bit, stores no state and runs no step.
                    default: {
                        Logger.debug(TAG, "@onReceive - migration result = unknown status code!");
                        break;
                    }
                }
            }
          });
       }else {
          Logger.debug(TAG, "@onReceive - stray intent!");
       }
    }

    /**
     * Enabling or disabling the component controls whether the system delivers the tool's ack
     * broadcast to this receiver at all.
     */
    public static void enableToolAckReceiver(Context context) {
        Logger.debug(TAG,"@enableToolAckReceiver");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getApplicationContext(),
                MigrationToolAckReceiver.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableToolAckReceiver(Context context) {
        Logger.debug(TAG,"@disableToolAckReceiver");
        PackageManager pm = context.getApplicationContext().getPackageManager();
        ComponentName componentName = new ComponentName(context.getApplicationContext(),
                MigrationToolAckReceiver.class);
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    static int readRetryValue(Context context) {
       Logger.debug(TAG, "@readRetryValue");
       SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("Migration_SP", Context.MODE_PRIVATE);
       // -8 means no counter has been stored yet; onReceive treats it as the signal to seed the
       // budget.
       int retryCountValue = prefs.getInt(RETRY_KEY, -8);
       Logger.debug(TAG, "@readRetryValue = " + retryCountValue);
       return retryCountValue;
    }

    static void writeRetryValue(Context context, int val) {
       Logger.debug(TAG, "@writeRetryValue, val = " + val);
       SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("Migration_SP", Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = prefs.edit();
       editor.putInt(RETRY_KEY, val);
       // commit writes synchronously, so the updated counter is on disk even if the process dies
       // right after.
       editor.commit();
       Logger.debug(TAG, "@writeRetryValue, val = " + val + " done!");
    }
}

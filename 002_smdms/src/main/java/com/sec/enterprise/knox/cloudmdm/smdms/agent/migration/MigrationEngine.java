package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentSelfUninstallerReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseActivationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSPersistentReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSService;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.express.service.ExpressServiceStub;
import com.sec.enterprise.knox.express.service.IExpressService;
import com.sec.enterprise.knox.UpdateService.IUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Migration engine - this is the main engine that implements the whole logic of migration
 */
public class MigrationEngine implements LicenseActivationListener {
	/*
	 * Tag
	 */
	static final String TAG = "[" + UserHandle.myUserId() + "]UMCJSAgent:MigrationEngine";
	
	/*
	 * Constants used for migration engine
	 */
	public static final int STATE_OFF = 0;
	public static final int STATE_TRIGGERED = 1;
	public static final int STATE_INITIALIZED_MIGRATION = 2;
	public static final int STATE_MIGRATION_TOOL_READY_FOR_LAUNCH = 3;
	public static final int STATE_CONTAINER_MIGRATED = 4;
	public static final int STATE_MIGRATION_SUCCESS = 5;
	public static final int STATE_MIGRATION_FAILURE = 6;
	
	
	public static final String TEMP_KLM_KEY = "klm";
	public static final String TEMP_ELM_KEY = "elm";
	
	/*
	 * Constants used for migration license status flag, stored in shared preference
	 */
	public static final int MIGRATION_ENGINE_LICENSE_NO_FAIL = 0;
	/**
	 * Step 1 retries activation only when this value (1) is stored. After a failed retry the flag
	 * becomes 2 and is not retried again.
	 */
	public static final int MIGRATION_ENGINE_LICENSE_PHASE_1_FAILED = 1;
	public static final int MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED = 2;
	
	
	/*
	 * Constants used for shared preference
	 */
	// this is the SP name used by the whole migration flow
	static final String MIGRATION_SP = "Migration_SP";
	
	// this is the state key in migration SP
	static final String MIGRATION_ENGINE_STATE_SP_KEY = "state";
	
	// this is the key of the stored migration account information in migration SP
	static final String MIGRATION_ACCOUNT_RESP_SP_KEY = "accountInformation";
	
	// this is the state key of migration license failure in SP
	static final String MIGRATION_ENGINE_LICENSE_STATUS_SP_KEY = "license_status";
	
	// starter name used when starting and stopping JSService for migration
	static final String MIGRATION_SERVICE_STARTER = "MYKNOX_MIGRATION";

	
	/*
	 * Constants used for Intents generated and caught during migration phase (phase I and phase II)
	 */
	private static final String ACTION_UPDATE_START = "com.samsung.edm.intent.action.UPDATE_START";
	static final String UPDATE_TOOL_PACKAGE_NAME = "com.sec.enterprise.knox.UpdateService";
	
	private static final String UPDATE_TOOL_APK_NAME = "MyKNOXUpdateActivity.apk";
	
	// this intent is broadcasted to JSPersistentReceiver after migration phase II finished
	private static final String MIGRATION_PHASE_2_DONE_INTENT = "MIGRATION_PHASE_2_DONE_INTENT";
	private static final String MIGRATION_PHASE_2_DONE_INTENT_RESULT_EXTRA = "migration.result.code";
	private static final String MIGRATION_PHASE_2_FAIL_LOG_EXTRA = "migration.fail.log";
	/**
	 * These result codes go into the broadcast extra, and finalizeMigration checks for the same
	 * values.
	 */
	private static final int MIGRATION_PHASE_2_FAIL_CODE = 1;
	private static final int MIGRATION_PHASE_2_SUCCESS_CODE = 0;
	

	
	/*
	 * KLMS agent package name
	 */
	private static final String KLMS_AGENT_PACKAGE_NAME = "com.samsung.klmsagent";
	
	/*
	 * Centrify My KNOX Manager package name
	 */
	private static final String CENTRIFY_MY_KNOX_MANAGER_PACKAGE_NAME = "com.samsung.knoxpb.mdm";
	
	
	/*
	 * Service connection used to communicate with migration agent running in migration tool. 
	 * It is used to start the update inside the migration tool binder service
	*/
	private static ServiceConnection tempServiceConnection = new ServiceConnection() {

		// Static, so a later run of stage 3, even on another MigrationEngine instance, can unbind
		// the connection made by an earlier one.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - ON SERVICE CONNECTED");
			
			IUpdate umcSyncStub = IUpdate.Stub.asInterface(service);
			
			try {				
				boolean result = umcSyncStub.startUpdate();
				Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - startUpdateResult -> " + result);
				
				
			} catch (Throwable e) {
				Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult, exception caught : " + e.getMessage());
				e.printStackTrace();
			}	
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - ON SERVICE DISCONNECTED");
			
		}

	}; 

	
	/*
	 * wait condition, used for internal waiting purpose
	 */
	static ConditionVariable cv = null;
	
	
	/*
	 * Store the remote install result, used to communicate result between new thread and main thread
	 */
	static boolean remoteInstallResult = false;
	
	/*
	 * Store the apply tool policy result, used to communicate result between new thread and main thread
	 */
	static boolean applyToolPolicyResult = false;
	
	
	/*
	 * Set to true if the migration engine is doing something, false otherwise
	 */
	static boolean mInProgress = false;

	/*
	 * Context
	 */
	private Context mContext = null;
	
	/*
	 * Constructor - store the context in private variable
	 */
	public MigrationEngine(Context context) {
		// Keeps the application context so the engine does not hold on to a shorter-lived context.
		mContext = context.getApplicationContext();
	}
	
	/*
	 * stage 1 : start service, turn on the watchdog alarm (300 secs), check for update, retry license activation, put restrictions
	 */
	public void execute_step1_enrollment() {
		Logger.debug(TAG, "@execute_step1_enrollment - running step 1 of 5 of migration..........");
		AgentUtils.logThreadInfo(TAG);
		
		
		
		// start service using skipping checking
		JSService.startService(mContext, MIGRATION_SERVICE_STARTER, false);
		
		// mInProgress is static and shared by all instances. Stages 1, 2 and 4 set it for their
		// duration; stage 3 and the two stage 5 variants do not touch it.
		mInProgress = true;
		
		// first turn on watchdog alarm
		MigrationAlarmManager mMigrationAlarmManager = MigrationAlarmManager.getInstance(mContext);
		// 300000 ms is 300 s. finalizeMigration turns this alarm off.
		mMigrationAlarmManager.turnOnAlarm(300000L);
		
		
		boolean needUpdate = UMCJSAgentApp.getInstance().getUpdatorModule().isAgentUpdateAvailable();
		Logger.debug(TAG, "needUpdate ================ "+needUpdate );	
		
		if( needUpdate == true )
		{
			// The update result is only logged; migration continues whatever it returns.
			boolean downloadAndInstallResult = UMCJSAgentApp.getInstance().getUpdatorModule().downloadAndInstallUpdate();	
			Logger.debug(TAG, "dLandInstallUpdateResult ================  "+downloadAndInstallResult );
		}
		

		/*
		 * Retry the activation of two licenses if the license activation in phase I failed
		 */
		if (getMigrationLicenseFailureFlag() == MIGRATION_ENGINE_LICENSE_PHASE_1_FAILED) {
			LicenseRetry licenseRetry = new LicenseRetry(mContext);
			licenseRetry.getLicensesKeyFromServer();
			
			String elmKey = licenseRetry.getElmKey();
			String klmKey = licenseRetry.getKlmKey();
			
			try {
				// Activation is attempted when at least one key is non-empty; the other key may be
				// passed on as null or empty.
				if ((elmKey != null && elmKey.isEmpty() == false) || (klmKey != null && klmKey.isEmpty() == false)) {
					Logger.debug(TAG, "@execute_step1_enrollment - licenses are not null and not empty :)");
					// if elmkey or klmkey is set
					cv = new ConditionVariable(false);
					LicenseManager.activateLicense(mContext, elmKey, klmKey, mContext.getPackageName(),
							mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName, null, this);
					// Blocks with no timeout until onLicenseActivationStatus opens cv. Step 1 does
					// not reach the restrictions until the activation callback arrives.
					cv.block();
				} else {
					Logger.debug(TAG, "@execute_step1_enrollment - licenses are null :(");
					// both klm key and elm key are null, we have failed to obtain them
					setMigrationLicenseFailureFlag(MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED);
				}
			} catch (Exception e) {
				Logger.debug(TAG, "@execute_step1_enrollment - exception caught : " + e.getMessage());
				e.printStackTrace();
				// we have failed to activate the licenses
				setMigrationLicenseFailureFlag(MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED);
			}
		} else {
			Logger.debug(TAG, "@execute_step1_enrollment - phase I license activation succeeded");
		}
		
		/*
		 * Start put restrictions on this agent, UMCUpdateTool, as well as KLMS agent:
		 * 1. disable apk uninstallation (update tool and KLMS agent)
		 * 2. disable apk data clearing (update tool and KLMS agent)
		 * 3. add to force-stop black list
		 */
		try {
			// All restrictions share one try, so an exception in any call skips the ones after it.
			// Failures are only logged, and the stage still completes and saves its state.
			EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager) mContext.getApplicationContext().getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			List<String> mList = new ArrayList<String>();
			
			// application policy object
			ApplicationPolicy mApplicationPolicy = mEDM.getApplicationPolicy();

			// add protected package to the list
			mList.add(mContext.getPackageName());
			// The force-stop blacklist also covers this agent's own package. The uninstall and
			// clear-data protection below cover only the tool and KLMS.
			mList.add(UPDATE_TOOL_PACKAGE_NAME);
			mList.add(KLMS_AGENT_PACKAGE_NAME);
			// add to the force-stop blacklist
			boolean result = mApplicationPolicy.addPackagesToForceStopBlackList(mList);
			Logger.debug(TAG, "@execute_step1_enrollment - add to force stop blacklist result = " + result);
			
			// disable the uninstall of update tool
			mApplicationPolicy.setApplicationUninstallationDisabled(UPDATE_TOOL_PACKAGE_NAME);
			// disable the uininstall of KLMS agent app
			mApplicationPolicy.setApplicationUninstallationDisabled(KLMS_AGENT_PACKAGE_NAME);
			
			// A fresh list leaves this agent's package out of the clear-data blacklist.
			mList = new ArrayList<String>();
			mList.add(UPDATE_TOOL_PACKAGE_NAME);
			mList.add(KLMS_AGENT_PACKAGE_NAME);
			
			// add package to clear-data blacklist
			result = mApplicationPolicy.addPackagesToClearDataBlackList(mList);
			Logger.debug(TAG, "@execute_step1_enrollment - addPackagesToClearDataBlackList result = " + result);
			
		} catch (Exception e) {
			Logger.debug(TAG, "@execute_step1_enrollment - exception caught while putting restrictions : " + e.getMessage());
			e.printStackTrace();
		}
		
		// done with stage 1
		mInProgress = false;
		// The state is saved before the next stage is called, so the stored value names the stage
		// about to run. Each stage calls the next one synchronously on the same thread.
		saveStateNumberToPersistent(mContext, STATE_INITIALIZED_MIGRATION);
		execute_step2_changeOwnerShip();
	}

	
	/*
	 * stage 2 : install the migration tool and enable the migration tool ack receiver
	 */
	public void execute_step2_changeOwnerShip() {
		Logger.debug(TAG, "@execute_step2_changeOwnerShip - running stage 2 of 5 of migration..........");
		AgentUtils.logThreadInfo(TAG);
		
		// start service using skipping checking
		JSService.startService(mContext, MIGRATION_SERVICE_STARTER, false);
		
		mInProgress = true;

		/*
		 * 1. Extract update tool from the assets to internal storage and install it
		 */
		extractMigrationToolAndInstall(mContext);


		/*
		 * 2. enable the migration tool ack receiver
		 */
		MigrationToolAckReceiver.enableToolAckReceiver(mContext);
		
		
		
		/*
		 * done with stage 2
		 */
		mInProgress = false;
		saveStateNumberToPersistent(mContext, STATE_MIGRATION_TOOL_READY_FOR_LAUNCH);
		execute_step3_launchAndWaitForMigrationResult();
	}
	
	
	/*
	 * stage 3: launch migration tool and wait for its result
	 */
	public void execute_step3_launchAndWaitForMigrationResult() {
		Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - running stage 3 of 5 of migration..........");
		AgentUtils.logThreadInfo(TAG);
		
		/*
		 * Step 0 : sanity check, check whether update tool is existed or not.
		 * If the migration tool is missing at this stage, re-install it
		 */
		if (MigrationReceiver.isPackageExisted(mContext, UPDATE_TOOL_PACKAGE_NAME) == false) {
			// The tool may have been removed since stage 2. It is reinstalled here so the bind
			// below has a target.
			Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - a very corner case, update tool got uninstalled");
			Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - reinstalling update tool");
			extractMigrationToolAndInstall(mContext);
		}
		
		
		/*
		 * Step 1 : try to launch migration tool
		 */
		Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - using bind service");
		try {
			// Drops any binding left from an earlier run of this stage. Unbinding a connection
			// that is not bound throws IllegalArgumentException, which is caught and only logged.
			mContext.unbindService(tempServiceConnection);
		} catch (Throwable e) {
			Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - exception when unbinding service -> " + e.getMessage());
			e.printStackTrace();
		}
		Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - continuing...");
			
		Intent startMigrationActivityIntent = new Intent(ACTION_UPDATE_START);
		startMigrationActivityIntent.setPackage(UPDATE_TOOL_PACKAGE_NAME);
		// startUpdate is called from onServiceConnected of the static tempServiceConnection. This
		// method returns right after the bind and does not call stage 4 itself.
		mContext.bindService(startMigrationActivityIntent, tempServiceConnection, Context.BIND_AUTO_CREATE);
		
		
		/*
		 * Step 2 : WAIT for an ack from the migration tool
		 */
		Logger.debug(TAG, "@execute_step3_launchAndWaitForMigrationResult - waiting for an ack from migration tool");
	}

	
	
	/*
	 * stage 4 : remove restrictions, uninstall KLMS and My KNOX Manager, wait until KLMS is uninstalled
	 */
	public void execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent() {
		Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - running stage 4 of 5 of migration..........");
		AgentUtils.logThreadInfo(TAG);

		// start service using skipping checking
		JSService.startService(mContext, MIGRATION_SERVICE_STARTER, false);
		
		mInProgress = true;

		
		/*
		 * Step 0 - remove restrictions on this agent, UMCUpdateTool, as well as KLMS agent:
		 * 1. enable apk uninstallation (update tool and KLMS agent)
		 * 2. remove from clear-data black list (update tool and KLMS agent)
		 * 3. remove from force-stop black list
		 */
		Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - no longer deactivating admin - revoking policies in stage 1");
		// Undoes the stage 1 restrictions so KLMS can be uninstalled below. Any exception skips
		// the remaining calls, is logged, and the stage goes on.
		try {
			EnterpriseDeviceManager mEDM = (EnterpriseDeviceManager) mContext.getApplicationContext().getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
			List<String> mList = new ArrayList<String>();
			
			// application policy object
			ApplicationPolicy mApplicationPolicy = mEDM.getApplicationPolicy();

			// add protected package to the list
			mList.add(mContext.getPackageName());
			mList.add(UPDATE_TOOL_PACKAGE_NAME);
			mList.add(KLMS_AGENT_PACKAGE_NAME);
			
			// remove from the force-stop blacklist
			boolean result = mApplicationPolicy.removePackagesFromForceStopBlackList(mList);
			Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - remove to force stop blacklist result = " + result);
			
			// enable the uninstall of update tool
			mApplicationPolicy.setApplicationUninstallationEnabled(UPDATE_TOOL_PACKAGE_NAME);
			
			// enable the uininstall of KLMS agent app
			mApplicationPolicy.setApplicationUninstallationEnabled(KLMS_AGENT_PACKAGE_NAME);
			
			mList = new ArrayList<String>();
			mList.add(UPDATE_TOOL_PACKAGE_NAME);
			mList.add(KLMS_AGENT_PACKAGE_NAME);
			
			// remove package from clear-data blacklist
			result = mApplicationPolicy.removePackagesFromClearDataBlackList(mList);
			Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - removePackagesFromClearDataBlackList result = " + result);
			
		} catch (Exception e) {
			Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - exception caught while putting restrictions : " + e.getMessage());
			e.printStackTrace();
		}
		Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - revoking policies done!");

		
		// activate the knox admin of this package before uninstalling
		AgentUtils.activateKnoxAdmin(mContext, mContext.getPackageName());
		
		
		/*
		 * Step 1 : uninstall KLMS agent app
		 */
		deletePackage(mContext, KLMS_AGENT_PACKAGE_NAME);

		/*
		 * Step 2 : uninstall My KNOX premium app
		 */
		deletePackage(mContext, CENTRIFY_MY_KNOX_MANAGER_PACKAGE_NAME);

		
		/*
		 * Step 3 : wait until KLMS is no longer an updated system app (or is gone).
		 * Checking interval is 100ms, uninstallation is retried every 80 checks
		 */
		Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - checking the KLMS installation state");
		int mRetryCount = 1;
		try {
			while (true) {
				Logger.debug(TAG, "execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - wait for uninstallation..." + "[" + mRetryCount + "]");
				mRetryCount ++;
				
				// Each pass sleeps 100 ms. mRetryCount starts at 1 and is bumped before the test,
				// so the first KLMS re-uninstall comes at count 80, after 79 sleeps (about 7.9 s).
				// After that it comes every 80 passes (about 8 s).
				Thread.sleep(100);
				
				if (mRetryCount % 80 == 0) {
					Logger.debug(TAG, "Reached 80 times, now redo the uninstallation of KLMS");
					deletePackage(mContext, KLMS_AGENT_PACKAGE_NAME);
				}
				
				// Once KLMS is gone, getApplicationInfo throws NameNotFoundException. That lands
				// in the catch below and ends the wait, which is the "or is gone" exit.
				int klmsflag = mContext.getPackageManager().getApplicationInfo(KLMS_AGENT_PACKAGE_NAME, PackageManager.GET_META_DATA).flags;
				int updatedflag = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
				int checkResult = klmsflag & updatedflag;
				
				Logger.debug(TAG, "klmsflag = " + klmsflag);
				Logger.debug(TAG, "updatedFlag = " + updatedflag);
				Logger.debug(TAG, "checkResult = " + checkResult);
				
				// FLAG_UPDATED_SYSTEM_APP is 128, so checkResult is either 0 or 128. The loop
				// stops as soon as the updated-system-app bit clears, and it has no upper bound
				// while the bit stays set.
				if(checkResult != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
				{
					break;
				}
			}
		} catch (Exception e) {
			Logger.debug(TAG, "@execute_step4_uninstallToolandCentrifyandsendEnrollmentIntent - checking the KLMS installation state - exception caught!! -> " + e.getMessage());
			e.printStackTrace();
		}		

		// done with stage 4
		mInProgress = false;
		// STATE_MIGRATION_SUCCESS is stored before stage 5 reports anything to the server.
		saveStateNumberToPersistent(mContext, STATE_MIGRATION_SUCCESS);
		execute_step5_postMigrationCleanUp();
	}

	
	
	/*
	 * stage 5 : report the success to server
	 */
	public void execute_step5_postMigrationCleanUp() {
		Logger.debug(TAG, "@execute_step5_postMigrationCleanUp - running stage 5 of 5 (last) of migration..........");
		AgentUtils.logThreadInfo(TAG);

		// start service using skipping checking
		JSService.startService(mContext, MIGRATION_SERVICE_STARTER, false);
		
		
		/*
		 * Step 1 : report to server that this migration succeeded
		 */
		Logger.debug(TAG, "@execute_step5_postMigrationCleanUp - report success to server");
		
		// send out a new intent to let JSPersistentReceiver report to server
		Intent mResultIntent = new Intent(UMCJSAgentApp.getInstance().getApplicationContext(), JSPersistentReceiver.class);
		// The intent names JSPersistentReceiver as its component, so only that receiver gets the
		// broadcast.
		mResultIntent.setAction(MIGRATION_PHASE_2_DONE_INTENT);
		mResultIntent.putExtra(MIGRATION_PHASE_2_DONE_INTENT_RESULT_EXTRA, MIGRATION_PHASE_2_SUCCESS_CODE);
		
		UMCJSAgentApp.getInstance().getApplicationContext().sendBroadcast(mResultIntent);
		Logger.debug(TAG, "@execute_step5_postMigrationCleanUp - broadcast done!");
	}
	
	
	/**
	 * Failure counterpart of stage 5. It reports code 1 with log as the fail-log extra, and
	 * changes neither the stored state nor mInProgress.
	 */
	public void execute_step5b_migrationFailureCleanUp(String log) {
		Logger.debug(TAG, "@execute_step5b_migrationFailureCleanUp - running stage 5b of 5 (last) of migration..........");
		AgentUtils.logThreadInfo(TAG);

		// start service using skipping checking
		JSService.startService(mContext, MIGRATION_SERVICE_STARTER, false);
		
		
		/*
		 * Step 1 : report to server about this migration failed
		 */
		Logger.debug(TAG, "@execute_step5b_migrationFailureCleanUp - report failure to server");
		
		// send out a new intent to let JSPersistentReceiver report to server
		Intent mResultIntent = new Intent(UMCJSAgentApp.getInstance().getApplicationContext(), JSPersistentReceiver.class);
		mResultIntent.setAction(MIGRATION_PHASE_2_DONE_INTENT);
		mResultIntent.putExtra(MIGRATION_PHASE_2_DONE_INTENT_RESULT_EXTRA, MIGRATION_PHASE_2_FAIL_CODE);
		mResultIntent.putExtra(MIGRATION_PHASE_2_FAIL_LOG_EXTRA, log);
		
		UMCJSAgentApp.getInstance().getApplicationContext().sendBroadcast(mResultIntent);
		Logger.debug(TAG, "@execute_step5b_migrationFailureCleanUp - broadcast done!");
	}
	
	
	
	/**
	 * Common logic to be executed when the migration engine finalized the migration. 
	 * Including disabling the migration receivers, cancel the migration alarm, log the migration
	 * result, etc
	 * @param code - 0 means success, 1 means failure
	 */
	public void finalizeMigration(int code) {
		// code follows the MIGRATION_PHASE_2 codes: 0 is success, 1 is failure. Any other value
		// still disables the receivers, saves STATE_OFF and stops the alarm, but logs no result
		// and runs no cleanup.
		Logger.debug(TAG, "@finalizeMigration - code : " + code);

		mInProgress = true;
		
		// delete klms package if the response code is 1
		if (code == MIGRATION_PHASE_2_FAIL_CODE) {
			deletePackage(mContext, KLMS_AGENT_PACKAGE_NAME);
		}
		
		/*
		 * Step 2 : turn off the migration receiver 
		 */
		MigrationReceiver.disableMigrationReceiver(mContext);
		MigrationToolAckReceiver.disableToolAckReceiver(mContext);
		
		
		/*
		 * Step 3 : save "OFF" state the state number in sp
		 */
		saveStateNumberToPersistent(mContext, STATE_OFF);

		/*
		 * Step 4 : Cancel the migration keep alive alarm
		 */
		MigrationAlarmManager.getInstance(mContext).turnOffAlarm();


		/*
		 * Step 5 : Finalize the whole migration flow
		 */
		if (code == MIGRATION_PHASE_2_SUCCESS_CODE) {
			Logger.debug(TAG, "====================== UJAM MIGRATION (PHASE II) DONE ======================");
		}
		
		if (code == MIGRATION_PHASE_2_FAIL_CODE) {
			Logger.debug(TAG, "====================== UJAM MIGRATION (PHASE II) FAILED ======================");

			// The tool's cleanup is not waited for; migrationToolCleanUp returns once it has
			// bound.
			migrationToolCleanUp();
		}

		mInProgress = false;
		
		// Stops the service under the same starter name that every stage used to start it.
		JSService.stopService(mContext, MIGRATION_SERVICE_STARTER, false);
		Logger.debug(TAG, "@finalizeMigration - done");
	}
	
	/**
	 * A common-used method to save the state number into shared preference
	 * Note: there are only limited numbers (STATE_OFF, STATE_TRIGGERED, STATE_INITIALIZED_MIGRATION, STATE_MIGRATION_TOOL_READY_FOR_LAUNCH,
	 * STATE_CONTAINER_MIGRATED, STATE_MIGRATION_SUCCESS, and STATE_MIGRATION_FAILURE) allowed to put in as a parameter, any others numbers are banned
	 * 
	 * @param context
	 * @param state
	 */
	// this function can be accessed by multiple threads and needs to be synchronized
	public synchronized static void saveStateNumberToPersistent(Context context, int state) {
		// Synchronized static, so writes from different threads take the class lock. An illegal
		// state is only logged and leaves the stored value unchanged.
		Logger.debug(TAG, "@saveStateNumberToPersistent -> " + state);

		// put sanity check here to prevent illegal state number to be entered
		if (state != STATE_TRIGGERED && state != STATE_INITIALIZED_MIGRATION &&
			state != STATE_MIGRATION_TOOL_READY_FOR_LAUNCH && state != STATE_CONTAINER_MIGRATED &&
			state != STATE_MIGRATION_SUCCESS && state != STATE_MIGRATION_FAILURE &&
			state != STATE_OFF) {
			// illegal number caught
			Logger.debug(TAG, "@saveStateNumberToPersistent - illegal state number! ");
		} else {
			Logger.debug(TAG, "@saveStateNumberToPersistent - saving state...");
			
			SharedPreferences sp = context.getApplicationContext().getSharedPreferences(MIGRATION_SP, Context.MODE_PRIVATE);
			SharedPreferences.Editor spEdit = sp.edit();
			spEdit.putInt(MIGRATION_ENGINE_STATE_SP_KEY, state);
			// commit writes synchronously, so the state is on disk before the caller moves to the
			// next stage.
			spEdit.commit();
			
			Logger.debug(TAG, "@saveStateNumberToPersistent - state saved");
		}
	}
	
	/**
	 * A common method to read the state number from shared preference
	 * 
	 * @return state number
	 */
	public static int readStateNumberFromPersistent(Context context, int defVal) {
		Logger.debug(TAG, "@readStateNumberFromPersistent");
		
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(MIGRATION_SP, Context.MODE_PRIVATE);
		// defVal is returned when no state has been stored yet.
		int val = sp.getInt(MIGRATION_ENGINE_STATE_SP_KEY, defVal);
		Logger.debug(TAG, "@readStateNumberFromPersistent - val = " + val);
		
		return val;
	}
	
	/**
	 * Extract APK from one package to internal storage so that it can be installed
	 * @param in - the open input stream of the apk file
	 * @param out - the fresh empty output stream of the file apk location to be created
	 */
	private static void extractAPK(InputStream in, OutputStream out) {
		Logger.debug(TAG, "@extractAPK");

		// get temp buffer
		byte[] buffer = new byte[1024];
		int length;
		
		try {
			// write to the outputstream
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			in.close();
			out.close();
		} catch (Throwable e) {
			Logger.debug(TAG, "@extractAPK - exception caught");
			e.printStackTrace();
		}
		
		Logger.debug(TAG, "@extractAPK - done");
	}
	
	/**
	 * 
	 * @param mContext - context of application
	 * @param packageName - the package to uninstall
	 */
	public static boolean deletePackage(final Context mContext, final String packageName) {
        Logger.debug(TAG, "@deletePackage - " + packageName);
        boolean result = false;
        try {
            // use MDM API first
            Logger.debug(TAG, "@deletePackage - with MDM API...");
            EnterpriseDeviceManager mEnterpriseDeviceManager = (EnterpriseDeviceManager) mContext.getApplicationContext().getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
            // Only an exception moves on to the remote flow. A plain false from
            // uninstallApplication is returned as it is.
            result = mEnterpriseDeviceManager.getApplicationPolicy().uninstallApplication(packageName, false);
            Logger.debug(TAG, "@deletePackage - with MDM API... result = " + result);
        } catch (Exception e) {
            Logger.debug(TAG, "@deletePackage - exception caught : " + e.getMessage());
            e.printStackTrace();
            // normal MDM API fails, go to Remote uninstall flow, bind to MyKNOXExpressManagerService
            Logger.debug(TAG, "@deletePackage - Remote uninstall flow.. Now binding to MKEF..");

            ServiceConnection serviceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, final android.os.IBinder service) {
                    // Uninstall package using MKEF service
                    Logger.debug(TAG, "@deletePackage - onServiceConnected");
                    // The remote call runs on its own thread so the callback returns at once. The
                    // thread opens cv whether or not the call threw.
                    Thread installThread = new Thread("OnServiceConnectedThread") {
                        public void run() {
                            IExpressService expressService = ExpressServiceStub.asInterface(service);
                            // call the express service's remoteUninstall method for remote uninstallation
                            try {
                                remoteInstallResult = expressService.remoteUninstall(packageName);
                            } catch (RemoteException ex) {
                                Logger.debug(TAG, "@deletePackage - CAUGHT RemoteException!!!!! ");
                                ex.printStackTrace();
                            }
                            // open the wait condition
                            cv.open();
                        };
                    };
                    installThread.start();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Opening cv on disconnect releases the waiter if the express service goes
                    // away before a result arrives. remoteInstallResult then keeps its earlier
                    // value.
                    Logger.debug(TAG, "@deletePackage - onServiceDisconnected");
                    // open the wait condition
                    cv.open();
                }
            };

            // bind the monitor service
            Intent intent = new Intent("com.sec.enterprise.knox.express.intent.action.MY_KNOX_MANAGER_SERVICE");
            intent.setPackage(UMCJSAgentSelfUninstallerReceiver.MY_KNOX_EXPRESS_PACKAGE_NAME);
            cv = new ConditionVariable(false);
            boolean ret = mContext.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
            Logger.debug(TAG, "@deletePackage - binding result = " + ret);

            //If failed to start service then ?
            if (ret) {
                Logger.debug(TAG, "@deletePackage - waiting for installation result");
                // wait until uninstallation done
                // cv is replaced before bindService, so a callback that comes first still opens
                // it. The waiter is released by whichever callback opens it first, and the service
                // is unbound afterwards.
                cv.block();
                // now we have the result, remember to unbind the service before return it
                mContext.getApplicationContext().unbindService(serviceConnection);
            } else {
                Logger.debug(TAG, "@deletePackage - bind failed! should not happen!");
            }
            
            Logger.debug(TAG, "@deletePackage - remoteInstallResult = " + remoteInstallResult);
            // In the remote path the result is the shared static remoteInstallResult. If
            // remoteUninstall throws or the bind fails, the value left by the previous remote
            // install or uninstall is returned.
            result = remoteInstallResult;
        }
        return result;
    }
	
	/**
	 * Extract the migration tool apk from the assets to internal storage and install it,
	 * falling back to a remote install through the MKEF service
	 * @param mContext - context of the application
	 */
	public static void extractMigrationToolAndInstall(Context mContext) {
		Logger.debug(TAG, "@extractMigrationToolAndInstall");

		// Fixed name under getFilesDir. FileOutputStream truncates it, so each run overwrites the
		// same file.
		final String updateToolPath = mContext.getFilesDir().getAbsolutePath() + "/" + "migrationTool" + ".apk";
		File updateToolFile = null;
		try {
			try {
				Logger.debug(TAG, "@extractMigrationToolAndInstall - with validation!");
				extractAPK(mContext.getAssets().open(UPDATE_TOOL_APK_NAME), new FileOutputStream(updateToolPath));
				
				// updateToolFile is assigned only after the copy returns, so the finally below
				// deletes the file only from this point on.
				updateToolFile = new File(updateToolPath);
				// The copy sits in the app's private files directory. Making it readable by all
				// lets the installing process, which runs under another uid, open it.
				updateToolFile.setReadable(true, false);
				Logger.debug(TAG, "@extractMigrationToolAndInstall - do local install");
				EnterpriseDeviceManager mEnterpriseDeviceManager = (EnterpriseDeviceManager) mContext.getApplicationContext().getSystemService(EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE);
				// Only an exception, including one thrown while extracting, moves on to the remote
				// flow below. A false result is just logged. The remote flow hands the same path
				// to remoteInstall.
				boolean result = mEnterpriseDeviceManager.getApplicationPolicy().installApplication(updateToolPath, false);
				Logger.debug(TAG, "@extractMigrationToolAndInstall - result = " + result);
			} catch (Exception e) {
				Logger.debug(TAG, "@extractMigrationToolAndInstall - caught exception! : " + e.getMessage());
				e.printStackTrace();
				// normal MDM API fails, go to Remote install flow, bind to MyKNOXExpressManagerService
				Logger.debug(TAG, "@extractMigrationToolAndInstall - Remote install flow.. Now binding to MKEF..");

				ServiceConnection serviceConnection = new ServiceConnection() {

					@Override
					public void onServiceConnected(ComponentName className, final android.os.IBinder service) {
						Logger.debug(TAG, "@extractMigrationToolAndInstall - onServiceConnected");
						Thread installThread = new Thread("OnServiceConnectedThread") {
							public void run() {
								IExpressService expressService = ExpressServiceStub.asInterface(service);
								// call the express service's remoteInstall method for remote installation
								try {
									remoteInstallResult = expressService.remoteInstall(updateToolPath);
								} catch (RemoteException ex) {
									Logger.debug(TAG, "@extractMigrationToolAndInstall - CAUGHT RemoteException!!!!! ");
									ex.printStackTrace();
								}
								// open the wait condition
								cv.open();
							};
						};
						installThread.start();
					}

					@Override
					public void onServiceDisconnected(ComponentName className) {
						Logger.debug(TAG, "@extractMigrationToolAndInstall - onServiceDisconnected");
						// open the wait condition
						cv.open();
					}
				};

				// bind the monitor service
				Intent intent = new Intent("com.sec.enterprise.knox.express.intent.action.MY_KNOX_MANAGER_SERVICE");
				intent.setPackage(UMCJSAgentSelfUninstallerReceiver.MY_KNOX_EXPRESS_PACKAGE_NAME);
				cv = new ConditionVariable(false);
				boolean ret = mContext.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
				Logger.debug(TAG, "@extractMigrationToolAndInstall - binding result = " + ret);

				//If failed to start service then ?
				if (ret) {
					Logger.debug(TAG, "@extractMigrationToolAndInstall - waiting for installation result");
					// wait until installation done
					cv.block();
					// now we have the result, remember to unbind the service before return it
					mContext.getApplicationContext().unbindService(serviceConnection);
				} else {
					Logger.debug(TAG, "@extractMigrationToolAndInstall - bind failed! should not happen!");
				}
				Logger.debug(TAG, "@extractMigrationToolAndInstall - remoteInstallResult = " + remoteInstallResult);
			}
		} finally {
			try {
				// Runs after both the local and the remote path, so the apk is removed once either
				// install attempt has finished.
				if (updateToolFile != null) {
					Logger.debug(TAG, "@extractMigrationToolAndInstall - deleting update tool");
					updateToolFile.delete();
				} else {
					Logger.debug(TAG, "@extractMigrationToolAndInstall - updateToolFile is null");
				}
			} catch (Exception e) {
				Logger.debug(TAG, "@extractMigrationToolAndInstall - caught exception during delete");
				e.printStackTrace();
			}
		}
		Logger.debug(TAG, "@extractMigrationToolAndInstall - DONE!");
	}
	
	
	/*
	 * Apply tool restrictions
	 */
	public static void applyToolPolicy() {
		Logger.debug(TAG, "@applyToolPolicy");
		
		final Context mContext = UMCJSAgentApp.getInstance().getApplicationContext();
		
		// bind to migration parent agent to call the API
		ServiceConnection tmpConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {

				Logger.debug(TAG, "@applyToolPolicy - ON SERVICE CONNECTED");
				
				IUpdate umcSyncStub = IUpdate.Stub.asInterface(service);
				
				try {				
					applyToolPolicyResult = umcSyncStub.applyPolicies();
				} catch (Throwable e) {
					Logger.debug(TAG, "@applyToolPolicy, exception caught : " + e.getMessage());
					e.printStackTrace();
				}	
				// Opened after the call whether it succeeded or threw. applyToolPolicyResult keeps
				// its previous value if the call threw.
				cv.open();
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Logger.debug(TAG, "@applyToolPolicy - ON SERVICE DISCONNECTED");
				cv.open();
			}

		}; 

		// bind the monitor service
		Intent intent = new Intent(ACTION_UPDATE_START);
		intent.setPackage(UPDATE_TOOL_PACKAGE_NAME);
		cv = new ConditionVariable(false);
		boolean ret = mContext.bindService(intent, tmpConn, Context.BIND_AUTO_CREATE);
		
		//If failed to start service then ?
		if (ret == false) {
			Logger.debug(TAG, "@applyToolPolicy - bind failed! should not happen!");
		} else {
			Logger.debug(TAG, "@applyToolPolicy - waiting for applyToolPolicyResult");
			// wait until the policy is applied
			cv.block();
			// Unbinds only after the wait, so the tool service stays bound while applyToolPolicy
			// runs in it.
			mContext.getApplicationContext().unbindService(tmpConn);
		}
		Logger.debug(TAG, "@applyToolPolicy - applyToolPolicyResult = " + applyToolPolicyResult);
	}
	
	
	
	public static void migrationToolCleanUp() {
		Logger.debug(TAG, "@migrationToolCleanUp");
		
		final Context mContext = UMCJSAgentApp.getInstance().getApplicationContext();
		
		// bind to migration parent agent to call the API
		ServiceConnection tmpConn = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {

				Logger.debug(TAG, "@migrationToolCleanUp - ON SERVICE CONNECTED");
				
				IUpdate umcSyncStub = IUpdate.Stub.asInterface(service);
				
				try {	
					Logger.debug(TAG, "@migrationToolCleanUp - cleanUp called");
					umcSyncStub.cleanUp();
				} catch (Throwable e) {
					Logger.debug(TAG, "@migrationToolCleanUp, exception caught : " + e.getMessage());
					e.printStackTrace();
				}	
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Logger.debug(TAG, "@migrationToolCleanUp - ON SERVICE DISCONNECTED");
			}

		}; 

		// bind the monitor service
		Intent intent = new Intent(ACTION_UPDATE_START);
		intent.setPackage(UPDATE_TOOL_PACKAGE_NAME);
		// Unlike applyToolPolicy, this neither waits for cleanUp nor unbinds. It returns once the
		// bind is issued.
		boolean ret = mContext.bindService(intent, tmpConn, Context.BIND_AUTO_CREATE);
		
		//If failed to start service then ?
		if (ret == false) {
			Logger.debug(TAG, "@migrationToolCleanUp - bind failed! should not happen!");
		} else {
			Logger.debug(TAG, "@migrationToolCleanUp - bind success");
		}
	}
	
	/*
	 * Set the migration license activation flag in sp
	 */
	public static void setMigrationLicenseFailureFlag(int flag) {
		Logger.debug(TAG, "@setMigrationLicenseFailureFlag, flag - " + flag);
		
		SharedPreferences.Editor spEditor = UMCJSAgentApp.getInstance().getApplicationContext().
				getSharedPreferences(MigrationEngine.MIGRATION_SP, Context.MODE_PRIVATE).edit();
		spEditor.putInt(MIGRATION_ENGINE_LICENSE_STATUS_SP_KEY, flag);
		// commit writes synchronously, so a later read by getMigrationLicenseFailureFlag sees the
		// new flag.
		spEditor.commit();
		
		Logger.debug(TAG, "@setMigrationLicenseFailureFlag, set to true");
	}
	
	/*
	 * Read the migration license activation flag in sp
	 */
	public static int getMigrationLicenseFailureFlag() {
		Logger.debug(TAG, "@getMigrationLicenseFailureFlag");
		int val = UMCJSAgentApp.getInstance().getApplicationContext().
				getSharedPreferences(MigrationEngine.MIGRATION_SP, Context.MODE_PRIVATE).getInt(MIGRATION_ENGINE_LICENSE_STATUS_SP_KEY, MIGRATION_ENGINE_LICENSE_NO_FAIL);
		
		Logger.debug(TAG, "@getMigrationLicenseFailureFlag - " + val);
		
		return val;
	}
	
	/*
	 * Implementations for license activation
	 */
	@Override
	public void onLicenseActivationStatus(int klm, int elm, String status,
			ArrayList<String> permissions, String packageName, Object cookie) {
		Logger.debug(TAG, "elm : " + elm);
		Logger.debug(TAG, "klm : " + klm);
		Logger.debug(TAG, "status : " + status);
		
		// Both results must be 0 to clear the flag. Any nonzero klm or elm stores PHASE_2_FAILED,
		// which the check in step 1 does not retry.
		if (klm == 0 && elm == 0) {
			Logger.debug(TAG, "@onLicenseActivationStatus - nullify temporary strings and set migration license failure flag to no fail");
			setMigrationLicenseFailureFlag(MIGRATION_ENGINE_LICENSE_NO_FAIL);
		} else {
			setMigrationLicenseFailureFlag(MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED);
		}
		
		// Opens whichever ConditionVariable is stored in the static cv at this moment. Only one
		// wait through cv can be pending at a time, since every waiter replaces the field before
		// blocking.
		cv.open();
	}
}

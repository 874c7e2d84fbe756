/*
 * Finalizes agent enrollment when an enrollment broadcast arrives. The enrollment data comes from
 * the intent or, failing that, from a content provider, and a dedicated thread then runs
 * finalizeEnrollment. That method activates licenses, the admin and runtime permissions, obtains a
 * push id, stores the profile, registers the enrolled user, stores certificates and reports the
 * device to the server. Each blocking step puts a new closed ConditionVariable in the shared
 * static cv and waits on it; onLicenseActivationStatus, onDeviceRegistered and the network
 * observers open whichever instance is current. Outside migration most failures go to
 * abortEnrollment, which deletes the device on the server, deactivates the admin and uninstalls
 * the agent; during migration most failures are logged and the flow continues or returns.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.UserHandleUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.core.AlarmHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseActivationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.PermissionManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSService;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.MyKnoxUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

public class UMCJSAgentReceiver extends BroadcastReceiver implements LicenseActivationListener{

	/**
	 * The log tag carries the calling user id and the process suffix, so log lines from different
	 * users and processes can be told apart.
	 */
	static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:UMCJSAgentReceiver";

	/**
	 * Set to the receiving object on every onReceive; getInstance returns the latest receiver, or
	 * null if none has run in this process yet.
	 */
	private static UMCJSAgentReceiver instance = null;
	/**
	 * Null means no id yet, and "" is written by the 30-second timeout runnable; any other value
	 * came from the GCM manager or from onDeviceRegistered.
	 */
	static String pushId = null;
	/**
	 * Shared gate for every blocking wait in this class: each wait stores a new closed instance
	 * here before blocking, and the matching callback calls open() on whatever instance is
	 * current.
	 */
	static ConditionVariable cv = null;
	/**
	 * True only while finalizeEnrollment is blocked waiting for a push id, between the creation of
	 * its gate and the end of the wait.
	 */
	public static boolean waitingForPushId = false;

	/**
	 * Copied from the migration_flag extra of each enrollment broadcast; when true, most failure
	 * branches below log and continue or return instead of aborting and uninstalling.
	 */
	public static boolean migrating = false;

	/**
	 * Set when finalizeEnrollment starts and cleared only through clearFinalizingEnrollment.
	 */
	private static boolean finalizingEnrollment = false;
	/**
	 * Set true by a failing license callback or by a 10-minute wait timeout, and false by a
	 * successful callback; after the license loop, a true value triggers the failure handling.
	 */
	private static boolean retryLicense = false;
	/**
	 * True from the activateLicense call until onLicenseActivationStatus runs, so a value still
	 * true after cv.block returns means the wait timed out.
	 */
	private static boolean awaitingLicenseCallback = false;

	/**
	 * Set by finalizeEnrollment; doDefaultPolicyFetch reads its id as the source of the policy
	 * request, so it must be set first.
	 */
	private ProfileStorage.Profile profile = null;

	/**
	 * Written by the timeout runnable so the waiting thread knows whether the timeout still needs
	 * cancelling.
	 */
	boolean pushIdTimedOut = false;

	/**
	 * Budget for doDefaultPolicyFetch: each call decrements it, and canRetryPolicyFetch turns
	 * false after the third call (3 -> 2 -> 1 -> 0).
	 */
	private int policyFetchChances = 3;

	/**
	 * Returns null until some broadcast has been delivered to a receiver in this process.
	 */
	public static UMCJSAgentReceiver getInstance() {
		UMCJSAgentReceiver instance = null;
		if(UMCJSAgentReceiver.instance != null ) {
			Logger.debug(TAG,"@getInstance NOT null :)");
			instance = UMCJSAgentReceiver.instance;
		}
		else {
			Logger.debug(TAG,"@getInstance null :(");
		}
		return instance;
	}

	/**
	 * Written by the UPDATE_DEVICE observer before it opens cv, and read by finalizeEnrollment
	 * after updateEnrollmentStatus returns.
	 */
	boolean deviceUpdated=false;

	@Override
	public void onReceive(final Context context, Intent intent) {
		Logger.debug(TAG, "@onReceive - intent : " + intent.getAction());
		// Records this receiver so getInstance can hand it to other code.
		UMCJSAgentReceiver.instance = this;

		if(intent.getAction().equals("com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT")) {
			final EnrollmentInfo enrollmentInfo = intent.getParcelableExtra("com.sec.enterprise.knox.cloudmdm.smdms.agent.EXTRA_ENROLLMENT_INFO");
			migrating = intent.getBooleanExtra("migration_flag", false);

			Logger.debug(TAG,"@onReceive - migration extra flag = "+migrating);

			// Outside migration, the kill flag is reset and the receiver alarm starts with 600000
			// ms (10 minutes); the non-isMyKnox path stops it at the end of finalizeEnrollment.
			if(!migrating)
			{
				UMCJSAgentReceiverAlarm.setAppKilled(false);
		    	UMCJSAgentReceiverAlarm.start(600000L);
			}

			EnrollmentInfo ei= enrollmentInfo;
			// When the intent carries no parcelable enrollment info, the same data is read from a
			// content provider instead.
			if(ei==null)
			{
				Logger.debug(TAG,"@onReceive - intent does not contain data. Now do query..");
				ei= queryEnrollmentInfo(context);
			}

			if(ei != null) {
				Logger.debug(TAG, ei.toString());

				Logger.debug(TAG,"packageName : "+ei.profile.getMdmAgentPackageName());
				Logger.debug(TAG, "proxyadminUID : "+ei.proxyAdminUid);

				Logger.debug(TAG, "Setting umc admin context info");

				// Set before the device JSON is parsed, so the admin context is in place even when
				// parsing fails.
				UMCAdmin.setGlobalProxyAdminUID(ei.proxyAdminUid, ei.profile.getMdmAgentPackageName());

				try {
					// If parsing throws, the catch blocks below only log it and nothing is posted,
					// so the enrollment is never finalized.
					final Device device = ServerUtils.parseJson(ei.device, Device.class);

					final EnrollmentInfo ei2= ei;
					// finalizeEnrollment blocks for up to 10 minutes per license attempt and also
					// waits on server replies, so it runs on its own looper thread instead of the
					// receiver thread.
					HandlerThread thread=new HandlerThread(" == UMCJS Agent receiver thread == ");

					thread.start();
					// Set after start(), so it only logs throwables that escape the posted
					// finalizeEnrollment task.
					thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

						@Override
						public void uncaughtException(Thread thread,
								Throwable ex) {
							Logger.debug(TAG,"@UMCJSAgentReceiver - unexpected error during finalizeEnrollment");
							ex.printStackTrace();
						}
					});

					new Handler(thread.getLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							finalizeEnrollment(context,ei2,device);
						}
					});

				} catch (IOException e) {

					e.printStackTrace();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			else
			{
				Logger.debug(TAG,"@onReceive - even query result is also null! Enrollment flow error!");
			}
		}
		else if(intent.getAction().equals("com.sec.enterprise.knox.cloudmdm.smdms.agent.UNENROLLMENT_INTENT")) {
			Logger.debug(TAG,"@onReceive - UNENROLL_INTENT_ACTION ->" +
					" do nothing");
		}
		else if(intent.getAction().equals("com.sec.enterprise.knox.intent.action.LAUNCH_APP"))
		{
			ArrayList<String> containerApplications = intent
					.getStringArrayListExtra("com.sec.enterprise.knox.intent.extra.EXTRA_CONTAINER_APPLICATIONS");

			// A null or empty list leaves the stored property unchanged.
			if((containerApplications != null) && (!containerApplications.isEmpty())) 
			{

				StringBuilder applications=new StringBuilder();

				for (String app : containerApplications) 
				{
					Logger.debug(TAG,"app : "+app);
					// Joins with ";" so ["a","b"] builds "a;b;"; the deleteCharAt below drops the
					// trailing separator to give "a;b", and the non-empty check guarantees there
					// is one to drop.
					applications.append(app+";");
				}

				applications.deleteCharAt(applications.length()-1);

				Logger.debug(TAG,"APPs list saved to property : "+ applications.toString());
				UMCJSAgentApp.getInstance().setProperty("user.extra_container_applications",applications.toString());
			}
		}
		else
		{
			Logger.debug(TAG, "@onReceive - INTENT DOESN'T MATCH");
		}
	}


	/**
	 * Runs on the receiver's handler thread and proceeds step by step, each step waiting for its
	 * result; the early returns leave the rest undone, and abortEnrollment is called first outside
	 * migration.
	 */
	private void finalizeEnrollment(final Context context,final EnrollmentInfo ei,Device device)
	{
		Logger.debug(TAG,"@finalizeEnrollment");


		finalizingEnrollment=true;

		awaitingLicenseCallback=false;

		try
		{
			// A failure to start the service is only logged; enrollment continues.
			JSService.startService(context,
					"finalizeEnrollment_service",
					false);
		}
		catch(Exception e)
		{
			Logger.debug(TAG,"Exception caught @finalizeEnrollment - starting service step. Check license activation");
		}

		// what if profile id is null
		if(ei.profile.getId() == null)
		{
			Logger.debug(TAG, "@finalizeEnrollment - profile id is null, using placeholder id");
			// A profile without an id gets a fixed placeholder id, so that storage, alarms and key
			// aliases keyed by the id still have a value.
			profile = new Profile(ei.profile,"888888888888");
		}
		else profile=ei.profile;

		if(UMCJSAgentApp.isMyKnox){
			String elmKey="", klmKey="";
			// Only the migration case retries. When every attempt fails, the count goes 3->2
			// (attempt 1, continue), 2->1 (attempt 2, continue), 1->0 (attempt 3, break); outside
			// migration the loop always ends after one attempt.
			int licenseRetries=3;

			try{	//license activation
				do{
					Logger.debug(TAG, "@finalizeEnrollment - MYKNOX case, activating license -> count = " + licenseRetries);
					--licenseRetries;
					// Keys are taken by license title; if several licenses share a title, the last
					// one wins, and an empty key becomes null so it is treated as absent.
					for(Device.DeviceLicense license : device.getLicenses()) {
						if(license.getTitle() != null) {
							if(license.getTitle().equals("KLM")) {
								klmKey = license.getKey();
								if(klmKey.isEmpty())
									klmKey = null;
							}
							else if(license.getTitle().equals("ELM"))
							{
								elmKey = license.getKey();
								if(elmKey.isEmpty())
									elmKey = null;
							}
						}
					}	
					// an empty key is passed on as null
					if((elmKey != null && !elmKey.isEmpty()) || // is string - not null nor empty
							(klmKey != null && !klmKey.isEmpty()))
					{
						// A new closed gate is stored before activateLicense, so the callback
						// opens the gate this thread then blocks on.
						cv = new ConditionVariable(false);
						awaitingLicenseCallback = true;
						LicenseManager.activateLicense(context, elmKey, klmKey, context.getPackageName(), context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, null, UMCJSAgentReceiver.this);

						Logger.debug(TAG,"@finalizeEnrollment - elm/klm is not null, waiting for license callback");
						// wait for onLicenseActivationStatus callback
						cv.block(10*60*1000);

						// if timeout after 10 minutes retry
						if(awaitingLicenseCallback)
						{
							// The callback did not arrive within 10 minutes, so the attempt counts
							// as a failure.
							retryLicense=true;
						}
					}
					else
					{
						Logger.debug(TAG,"@finalizeEnrollment - elm & klm are null. Not calling license" +
								" activation and not waiting for callback");
					}

					// A failed attempt is retried only during migration and only while attempts
					// remain; otherwise the loop ends.
					if(migrating && retryLicense && licenseRetries > 0)
					{
						continue;
					}
					else break;
				}while(true);

				// Still true after the loop means the last attempt failed or timed out: enrollment
				// aborts with code 1, or in migration the migration tool is installed and a
				// phase-1 license failure is recorded.
				if(retryLicense)
				{
					if(!migrating)
					{
						Logger.debug(TAG,"@finalizeEnrollment - have to retry but no more chance. max 3 retries. Stopping enrollment");
						abortEnrollment(context, device, profile, 1);
						return;
					}
					else
					{
						Logger.debug(TAG,"@finalizeEnrollment - have to retry but no more chance. max 3 " +
								"retries. Continue... (migration case)");

						MigrationEngine.extractMigrationToolAndInstall(context);
						MigrationEngine.applyToolPolicy();
						MigrationEngine.setMigrationLicenseFailureFlag(MigrationEngine.MIGRATION_ENGINE_LICENSE_PHASE_1_FAILED);
					}
				}

			} catch (Exception e) { // license activation
				// Any exception in the license step, including getPackageInfo, leads to code 2
				// outside migration or to the same migration-tool fallback.
				Logger.debug(TAG,"@finalizeEnrollment -exception caught during activating license :"+migrating);
				e.printStackTrace();
				if(!migrating)
				{
					// removing profile and finish
					abortEnrollment(context, device, profile, 2);
					return;
				} else{

					MigrationEngine.extractMigrationToolAndInstall(context);
					MigrationEngine.applyToolPolicy();
					MigrationEngine.setMigrationLicenseFailureFlag(MigrationEngine.MIGRATION_ENGINE_LICENSE_PHASE_1_FAILED);
				}
			}//license activation
		}// end if (myknox case)

		Logger.debug(TAG, "Activating JSAgent admin..");
		try{
			// Failure here is logged and enrollment carries on.
			UMCAdmin.activateAdminSliently(context);
		}
		catch(Exception e)
		{
			Logger.debug(TAG,"Exception caught @finalizeEnrollment - activateAdminSliently. Check license activation.This will only happen in migration case.");
			e.printStackTrace();
		}

		// Runtime permissions exist only from API 23 (M); below that the step is skipped.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			try
			{
				PermissionManager.forceAllowRuntimePermission(context, context.getPackageName(), null);
			}
			catch (Throwable cause) 
			{
				Logger.debug(TAG,"@finalizeEnrollment - exception caught when granting dang perm : "+cause.getMessage());
				cause.printStackTrace();
			}
		}
		else
		{
			Logger.debug(TAG,"@finalizeEnrollment - SDK version is "+Build.VERSION.SDK_INT+"and forceRuntimePerm step is not required");	
		}

        // Store user agent info
        try {
            // The user agent string goes into a shared static field of ServerUtils; a failure is
            // only logged.
            ServerUtils.userAgent = AgentUtils.getUserAgent(context);
            Logger.debug(TAG, "USER_AGENT "+ ServerUtils.userAgent);
        } catch (Exception e) {
            Logger.debug(TAG, "Exception " + e.getMessage());
        }
		
		// Push id registration runs only when UMCAdmin.isContainer is false; otherwise the device
		// profile keeps whatever push id it already had.
		if(!UMCAdmin.isContainer(context)) 
		{
			Logger.debug(TAG, "@finalizeEnrollment - registering push Id");

			// The loop repeats only while pushId is "" (the timeout value) and attempts remain:
			// three timeouts take the count 2, 1, 0 and end with "", which then fails below. A
			// null pushId does not repeat.
			int gcmRetryCount=3;
			do
			{
				--gcmRetryCount;
				Logger.debug(TAG,"registration count : "+gcmRetryCount);
				// With any other messenger type, neither branch runs and pushId keeps whatever
				// value it already had.
				if(profile.getNotificationMessenger().equals(ServerConstants.MESSENGER_TYPE.GCM.toString())) 
				{
					Logger.debug(TAG, "Using GCM");
					// The GCM id is read directly; a non-empty value skips the wait below.
					pushId = UMCJSAgentApp.getInstance().getGcmManager().getRegistrationId();
				} 
				else if(profile.getNotificationMessenger().equals(ServerConstants.MESSENGER_TYPE.SPP.toString())) {
					Logger.debug(TAG, "Using SPP");
					// only triggers the SPP registration; the push id arrives through onDeviceRegistered
					UMCJSAgentApp.getInstance().initSppManager();
				}
				// Wait for pushId callback
				if(pushId == null || (pushId != null && pushId.equals("")))
				{

					cv = new ConditionVariable(false);
					waitingForPushId=true;
					pushIdTimedOut=false;
					Logger.debug(TAG,"Waiting for pushId callback");
					Logger.debug(TAG,"pushId = "+pushId);

					// Each attempt starts a new thread whose runnable, after 30 s, sets pushId to
					// "" and opens the gate, so the block below cannot wait forever.
					final HandlerThread ht = new HandlerThread("GCM/SPP timeoutThread");
					ht.start();
					final Handler h = new Handler(ht.getLooper());
					final Runnable r = new Runnable() 	{

						@Override
						public void run() 
						{
							Logger.debug(TAG,"**** GCM/SPP Timeout! ****");
							pushIdTimedOut=true;

							pushId="";


							cv.open();
						}
					};

					h.postDelayed(r, 30*1000);

					// Waits with no limit; either onDeviceRegistered or the timeout runnable opens
					// it.
					cv.block();
					if(!pushIdTimedOut){
						Logger.debug(TAG,"removing pushid timeout callback");
						// Cancels the pending timeout once the real id has arrived, so it cannot
						// later overwrite pushId with "".
						h.removeCallbacks(r);
					}
					else 
					{
						Logger.debug(TAG,"No need to remove pushid timeout callback - GCM/SPP timeout!");
					}
					waitingForPushId=false;
					Logger.debug(TAG,"Waiting for pushId callback - success!");
					Logger.debug(TAG,"pushId = "+pushId);
				}
			}while((pushId != null && pushId.equals("")) && gcmRetryCount > 0); // retry while PUSH ID is "" and retry count > 0

			// After the loop, both null and "" count as failure: code 3 outside migration, a plain
			// return during migration.
			if((pushId != null && pushId.equals("")) || pushId == null)
			{
				if(!migrating)
				{
					Logger.debug(TAG,"PUSH ID registration failed! - stopping enrollment");
					abortEnrollment(context, device, profile, 3);
					return;
				}
				else
				{
					Logger.debug(TAG,"PUSH ID registration failed! - migration case, do nothing.");
					return;
				}
			}

			Logger.debug(TAG, "@finalizeEnrollment - Setting the device gcm push id");
			
			// A missing device or device profile stops enrollment with code 0 through
			// stopEnrollment.
			if (device == null || device.getProfile() == null) {
                Logger.debug(TAG, "@finalizeEnrollment - device or deviceInfo is null - stopping enrollment");
                stopEnrollment(context, device, profile);
                return;
            }

			device.getProfile().setPushId(pushId);
			Logger.debug(TAG, "device push id : "+device.getProfile().getPushId());
		}

		Logger.debug(TAG, "@finalizeEnrollment - Storing profile");
		// The profile is stored before the admin is registered; the vendor-admin failure branch
		// removes it again.
		ProfileStorage.storeProfile(context, profile);

		PolicyManager pm = UMCJSAgentApp.getInstance().getPolicyModule();

		// -1 marks the absence of a proxy admin; any other uid makes the enrolled user be added
		// with a proxy component built from the management server.
		if(ei.proxyAdminUid != -1) // means proxy admin case
		{
			Logger.debug(TAG,"mdm agent package name is null -> adding admin with proxy admin uid");

			String managementServer= profile.getManagementService();

			ComponentName proxyAdminComponent = pm.getAdminManager().formProxyComponentName(managementServer);

			pm.addEnrolledUser(profile, profile.getEmail(), proxyAdminComponent, ei.proxyAdminUid);
		}
		else
		{
			Logger.debug(TAG,"mdm agent package name is not null -> using vendor admin");

			// A false result outside migration removes the stored profile and stops enrollment
			// with code 0; during migration it is ignored.
			if(!pm.addEnrolledUserSharingOwnership(profile, profile.getEmail(), profile.getMdmAgentPackageName())) {
				if(!migrating) {
					ProfileStorage.removeProfile(context, profile.getId(), device.getId());

					Logger.debug(TAG, "adding admin failed! - removing enrollment");
					stopEnrollment(context, device, profile);
					
					return;
				} else {
					Logger.debug(TAG,"@finalizeEnrollment - adding admin result false but ignored - migration case");
				}
			}
		}

		Logger.debug(TAG, "@finalizeEnrollment - Storing cert and update enrollment status");

		// The certificate and status steps run only when device is non-null.
		if(null != device) {
			// The enrollment key pair is attached first, because storeCertificates reads it back
			// from the device.
			device.setKeyPair(ei.keyPair);
			storeCertificates(context, profile, ei.mdmCerts, device);

			// Blocks until the server answers the UPDATE_DEVICE request and sets deviceUpdated.
			updateEnrollmentStatus(context,device,profile);		
			Logger.debug(TAG,"Update device result = "+deviceUpdated);
			
			// A failed update removes the profile and aborts with code 5 outside migration; during
			// migration the method just returns.
			if(!deviceUpdated)
			{
				if(!migrating) {
					ProfileStorage.removeProfile(context, profile.getId(), device.getId());

					Logger.debug(TAG, "@finalizeEnrollment - update device failed!. Stopping enrollment!");
					abortEnrollment(context, device, profile, 5);
					return;
				} else {
					Logger.debug(TAG, "@finalizeEnrollment - update device failed for migration "
							+ "case. Will not proceed. Waiting for the next Phase I alarm from MKEF");
					return;
				}	
			}

			// Set alarm with polling interval
	        if(UMCJSAgentApp.isMyKnox)  
			{
				Logger.debug(TAG,"MYKNOX case - setting the 'heartbeat' interval");
				long pollingInterval=  profile.getPollingInterval();
				Logger.debug(TAG,"MYKNOX case - 'heartbeat' interval = "+pollingInterval);

				// Only a positive interval schedules an UPDATE_POLICY alarm keyed by the profile
				// id; zero or negative means no alarm.
				if(pollingInterval > 0) 
				{    
					AlarmHandler.addAlarm(context, pollingInterval, profile.getId(),
							PushStorage.PushMessage.PushMessageType.UPDATE_POLICY.toString());
					Logger.debug(TAG,"finalizeEnrollment: created alarm for: "+ " " + pollingInterval);
				}
			}
		}
		
		if(UMCJSAgentApp.isMyKnox) 
		{
			Logger.debug(TAG, "@finalizeEnrollment - myknox case, do a policy fetch");
			AgentUtils.activateKnoxAdmin(context, context.getPackageName());
			// Uses up one of the three policyFetchChances.
			doDefaultPolicyFetch();
		}
		
		// Stop services
		if(!UMCJSAgentApp.isMyKnox) 
		{
			UMCJSAgentReceiverAlarm.stop();

			try
			{
				JSService.stopService(context, "finalizeEnrollment_service", false);
			}
			catch(Exception e)
			{

				Logger.debug(TAG,"Exception caught @finalizeEnrollment - stop service step. Check license activation");
				e.printStackTrace();
			}
		}

		Logger.debug(TAG, "@@@@@@ UMC JS Agent finalize enrollment done! @@@@@@");
	}
	
	/**
	 * Static and process-wide: true from the start of any finalizeEnrollment until
	 * clearFinalizingEnrollment is called.
	 */
	public static boolean isFinalizingEnrollment()
	{
		Logger.debug(TAG,"@isFinalizingEnrollment -> "+finalizingEnrollment);

		return finalizingEnrollment;
	}

	public static void clearFinalizingEnrollment()
	{
		finalizingEnrollment=false;
	}

	/**
	 * True while any of the three policy fetch chances is left.
	 */
	public  boolean canRetryPolicyFetch()
	{
		return policyFetchChances>0;
	}

	/**
	 * Builds a push message {"message": UPDATE_POLICY, "sourceId": profile id} and enqueues it in
	 * the push manager; the counter drops before enqueueing, so an attempt that throws still uses
	 * up a chance.
	 */
	public void doDefaultPolicyFetch() {
		try
		{
			Logger.debug(TAG, "@doDefaultPolicyFetch, chances left : "+policyFetchChances);
			policyFetchChances--;
			JSONObject pushJSON = new JSONObject();
			pushJSON.put("message",
					PushStorage.PushMessage.PushMessageType.UPDATE_POLICY.toString());
			pushJSON.put("sourceId", profile.getId());
			UMCJSAgentApp.getInstance().getPushManager().enqueueFromJson(pushJSON);
		}
		catch(Exception e)
		{
			Logger.debug(TAG, "@finalizeEnrollment - myknox case, do a policy fetch - FAILED, exception caught");
			e.printStackTrace();
		}
	}

	/**
	 * Callers pass status 0 after a successful device update and 1 after a failed one; setPackage
	 * limits delivery to the package named by MY_KNOX_EXPRESS_PACKAGE_NAME.
	 */
	final void sendFinalizeEnrollmentAck(Context context, int status)
	{	
		Logger.debug(TAG,"@sendFinalizeEnrollmentAckToMKEF"); 

		String pckg= UMCJSAgentSelfUninstallerReceiver.MY_KNOX_EXPRESS_PACKAGE_NAME;

		Intent intent= new Intent("com.sec.enterprise.knox.cloudmdm.smdms.agent.MIGRATION_FINALIZE_ACK");
		intent.setPackage(pckg);
		intent.putExtra("MIGRATION_FINALIZE_ACK_EXTRA_STATUS_CODE", status);
		context.sendBroadcast(intent);


		Logger.debug(TAG,"@sendFinalizeEnrollmentAckToMKEF - broadcasted !");
	}

	/**
	 * Abort with error code 0.
	 */
	private void stopEnrollment(final Context context, final Device device, final Profile profile) 
	{
		abortEnrollment(context, device, profile, 0);
	}

	/**
	 * Order: show a toast, report the error code to the UI when isMyKnox is set, delete the device
	 * on the server (blocking), deactivate the admin, then self-uninstall; the server delete
	 * therefore gets its answer before the uninstall starts.
	 */
	private void abortEnrollment(final Context context, final Device device, final Profile profile, int errorCode) 
	{	
		Logger.debug(TAG, "ShowToast");
		AgentUtils.showToast(context, "Enrollment failed. Please retry.");

		if(UMCJSAgentApp.isMyKnox)
        {
            MyKnoxUtils.stopWSCreationUIofMKEF(errorCode);
        }

		removeEnrollment(context ,device , profile);
		
		try{
			Logger.debug(TAG,"@stopEnrollmentFlow - deactivateAdminSliently..");
			UMCAdmin.deactivateAdminSliently(context);
		}
		catch(Exception e)
		{
				Logger.debug(TAG,"Exception caught @stopEnrollmentFlow " +
						"- deactivateAdminSliently. Check license activation");
		}
		
		// self uninstall the JS agent
		UMCJSAgentSelfUninstallerReceiver
		.doSelfUninstall(context);
	}

	/**
	 * Entry point for the push registration result: stores the id and opens the gate
	 * finalizeEnrollment is blocked on.
	 */
	public static void onDeviceRegistered(String pushId)
	{
		Logger.debug(TAG,"@onDeviceRegistered of umcjsagent receiver");
		UMCJSAgentReceiver.pushId = pushId;
		Logger.debug(TAG,"pushId = "+UMCJSAgentReceiver.pushId);
		cv.open();

	}

	/**
	 * Success only when both the KLM and the ELM codes are 0; anything else asks
	 * finalizeEnrollment for a retry.
	 */
	@Override
	public void onLicenseActivationStatus(int klmCode, int elmCode, String status,
			ArrayList<String> permissions, String packageName, Object cookie) {

		Logger.debug(TAG, "@onLicenseActivationStatus");
		Logger.debug(TAG, "elm : "+elmCode);
		Logger.debug(TAG, "klm : "+klmCode);
		Logger.debug(TAG, "status : "+status);
		if(klmCode == 0 && elmCode == 0)
		{
			Logger.debug(TAG,"@onLicenseActivationStatus - activation success! not going to retry.");
			retryLicense=false;
		}
		else{
			Logger.debug(TAG, "UMCJSAgent license activation is not ERROR_NONE ! Watch out for " +
					"exception when calling edm APIs");
			Logger.debug(TAG, "@onLicenseActivationStatus - retry flag true");
			retryLicense=true;
		}

		// Cleared before opening the gate so the waiting thread does not treat the wake-up as a
		// timeout.
		awaitingLicenseCallback = false;
		cv.open();
	}

	/**
	 * Registers a one-shot observer and records UPDATE_DEVICE as a pending operation, then sends
	 * the update on a new thread and blocks until the observer reports. Success removes the
	 * pending entry; failure leaves it in place.
	 */
	private void updateEnrollmentStatus(final Context context, final Device di,final Profile profile) 
	{
		Logger.debug(TAG,"@updateEnrollmentStatus");

		MDMManager.getInstance().addObserver(new NetworkOperationListener() {

			@Override
			public Enum<?> onPropertyChange(Enum<?> event) 
			{
				return null;
			}

			@Override
			public void onNetworkOperationSuccess(NetworkOperation operation) 
			{
				Logger.debug(TAG, "@updateEnrollmentStatus - onNetworkOperationSuccess - "+operation);
				switch(operation) 
				{
				// Update Enrollment Status - Ack
				case UPDATE_DEVICE:
				{
					Logger.debug(TAG, "@updateEnrollmentStatus - onNetworkOperationSuccess - CASE : " + NetworkOperation.UPDATE_DEVICE);
					AgentUtils.logThreadInfo(TAG);
					MDMManager.getInstance().removeObserver(this);

					PendingNetworkOperationProcessor.getInstance(context)
					.removePendingOperationForDevice(NetworkOperation.UPDATE_DEVICE, di,
							profile.getManagementService(), profile.getId());
					
					// During migration with isMyKnox set, the result is also acknowledged by
					// broadcast.
					if(UMCJSAgentApp.isMyKnox && migrating )
					{
						Logger.debug(TAG, "sending finalize enrollment ack to mkef if update succeed");

						sendFinalizeEnrollmentAck(context.getApplicationContext(),
								0);
					}
					
					// Written before open() so the waiting thread reads the final value.
					deviceUpdated=true;
					cv.open();
					break;
				}
				default:
					Logger.debug(TAG, "@updateEnrollmentStatus - onNetworkOperationSuccess - unsupported operation");
					break;
				}
			}

			@Override
			public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode result, int returnCode) {
				Logger.debug(TAG, "@updateEnrollmentStatus - onNetworkOperationFailure - "+operation);
				switch(operation)
				{
				// Update Enrollment Status
				case UPDATE_DEVICE:
				{
					Logger.debug(TAG, "@updateEnrollmentStatus - onNetworkOperationFailure - CASE : " + NetworkOperation.UPDATE_DEVICE);
					AgentUtils.logThreadInfo(TAG);
					MDMManager.getInstance().removeObserver(this);
					
					if(UMCJSAgentApp.isMyKnox && migrating )
					{
						Logger.debug(TAG, "sending finalize enrollment ack to mkef if update failed as well");

						sendFinalizeEnrollmentAck(context.getApplicationContext(),
								1);
					}
					deviceUpdated=false;
					cv.open();
					break;
				}
				default:
					Logger.debug(TAG, "@updateEnrollmentStatus - onNetworkOperationFailure - unsupported operation");
					break;
				}
			}
		});

		// The device user id is filled in before the request is recorded and sent.
		di.getProfile().setDeviceUserId(String.valueOf(UserHandleUtil.myUserId()));

		PendingNetworkOperationProcessor.getInstance(context)
		.addPendingOperation(NetworkOperation.UPDATE_DEVICE, di,
				profile.getManagementService(), profile.getId());

		MDMManager.getInstance().setUrl(profile.getManagementService());

		HandlerThread thread= new HandlerThread("Finalize Enrollment Update Device Thread");
		thread.start();
		final Handler handler = new Handler(thread.getLooper());

		final Context cont = context; 
		final Device device=di;
		Runnable updateTask=new Runnable() 
		{
			public void run() 
			{
				Logger.debug(TAG,"@updateEnrollmentStatus - updating enrollment status to server..");
				MDMManager.getInstance().updateDevice(cont, profile.getId(), device);
			}
		};
		// The gate is replaced before the task is posted, so the observer can only open this new
		// instance.
		cv = new ConditionVariable(false);
		handler.post(updateTask);

		// No timeout: returns only after the observer gets a success or failure for UPDATE_DEVICE.
		cv.block();
		Logger.debug(TAG,"@updateEnrollmentStatus - DONE ~~~~~~~~ ");
	}

	/**
	 * The MDM certificate check result is only logged. The key pair is stored under an alias
	 * combining the profile id and the device id, together with the device certificate PEM; this
	 * dereferences getCertificate whenever a key pair is present.
	 */
	private void storeCertificates(final Context context, final Profile profile, String mdmCerts, final Device di) {
		CloudMDMSecurity security = CloudMDMSecurity.getInstance(context);
		security.init();
		if(null != mdmCerts) {

			int returnCode = security.validateCertificate(mdmCerts, profile.getId());
			Logger.debug(TAG, "Store MDM Certs : "+returnCode);
		}

		if(null != di.getKeyPair()) {
			security.storeKeyPair(ServerUtils.combineAliasName(profile.getId(),
					di.getId()), di.getKeyPair(),
					di.getCertificate().getPem());
			Logger.debug(TAG, "Store Cert Key Pair");
		}
	}

	/**
	 * Same pattern as updateEnrollmentStatus but for DELETE_DEVICE: on success the pending entry
	 * and the profile's key entry are removed; on failure the gate is only opened. Blocks until
	 * either happens.
	 */
	private void removeEnrollment(final Context context,final Device di ,final Profile profile) 
	{
		Logger.debug(TAG,"@removeEnrollment from server");


		MDMManager.getInstance().addObserver(new NetworkOperationListener() {

			@Override
			public Enum<?> onPropertyChange(Enum<?> event) {
				return null;
			}

			@Override
			public void onNetworkOperationSuccess(NetworkOperation operation) {
				Logger.debug(TAG, "@removeEnrollment @onNetworkOperationSuccess - removeEnrollment: operation: "+operation);
				switch (operation) {
				case DELETE_DEVICE:
				{
					MDMManager.getInstance().removeObserver(this);

					PendingNetworkOperationProcessor.getInstance(context).removePendingOperationForDevice(
							NetworkOperation.DELETE_DEVICE, di, profile.getManagementService(), profile.getId());
					try
					{
						// A key store error is logged and the gate is still opened below, so the
						// abort path continues.
						UMCJSAgentApp.getInstance().getSecurityModule().deleteKeyEntry(profile.getId());
						String alias = ServerUtils.combineAliasName(profile.getId(), di.getId());
						UMCJSAgentApp.getInstance().getSecurityModule().hasKeyEntry(alias);
					}
					catch(Exception e)
					{
						Logger.debug(TAG, e.getMessage());
						Logger.debug(TAG,"Deleting certificate exception - continuing...");
						e.printStackTrace();
					}
					cv.open();
					break;
				}
				default:
					Logger.debug(TAG, "@removeEnrollment - onNetworkOperationSuccess - unsupported operation!");
					break;
				}
			}

			@Override
			public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode result, int returnCode) {
				Logger.debug(TAG, "@removeEnrollment @onNetworkOperationFailure " +
						"- removeEnrollment: operation: "+operation+"result: "+result+"returnCode: "+returnCode);
				switch (operation) {
				case DELETE_DEVICE:
				{
					MDMManager.getInstance().removeObserver(this);
					cv.open();
					break;
				}
				default:
					Logger.debug(TAG, "@removeEnrollment - onNetworkOperationFailure - unsupported operation!");
					break;
				}
			}
		});

		PendingNetworkOperationProcessor.getInstance(context)
		.addPendingOperation(NetworkOperation.DELETE_DEVICE, di,
				profile.getManagementService(), profile.getId());

		MDMManager.getInstance().setUrl(profile.getManagementService());

		HandlerThread removeUserTh= new HandlerThread("Remove device new thread");
		removeUserTh.start();
		Handler handlerUser = new Handler(removeUserTh.getLooper());

		final Context cont = context;
		Runnable removeTask=new Runnable() {
			public void run() {
				MDMManager.getInstance().deleteDevice(cont, profile.getId(), di.getId());
			}
		};
		// Replaced before the delete task is posted, so the observer opens the gate this thread
		// blocks on.
		cv = new ConditionVariable(false);
		handlerUser.post(removeTask);

		Logger.debug(TAG,"removeEnrollment: ProfileId:"+profile.getId());

		cv.block();

		Logger.debug(TAG,"@removeEnrollment from server - DONE!");
	}

	/**
	 * Picks the provider from UMCAdmin-independent isMyKnox, reads the
	 * KEY_UMC_AGENT_ENROLLMENT_INFO column of the first row, Base64-decodes it (NO_WRAP) and
	 * parses the JSON with Gson; a null cursor, an empty value or any exception gives null.
	 */
	private EnrollmentInfo queryEnrollmentInfo(Context context)
	{
		Logger.debug(TAG, "@queryEnrollmentInfo");

		EnrollmentInfo ei=null;
		try
		{
			Cursor cursor = null;

			if(UMCJSAgentApp.isMyKnox) 
			{
				Logger.debug(TAG,"@queryEnrollmentInfo - myknox case, query the expressApp");
				Uri uri = Uri.parse("content://com.sec.enterprise.knox.express.provider/umcagentparam");
				cursor = context.getApplicationContext().getContentResolver().query(uri,null,null,null,null);
			}
			else
			{
				Logger.debug(TAG,"@queryEnrollmentInfo - Normal case, query the UMC app");
				// Query the UMC app, the base content provider
				Uri uri = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/umcagentparam");
				cursor = context.getApplicationContext().getContentResolver().query(uri,null,null,null,null);
			}

			if(cursor != null)
			{
				cursor.moveToFirst();

				String enrollmentInfoStringFromApp 
				= cursor.getString(cursor.getColumnIndex("KEY_UMC_AGENT_ENROLLMENT_INFO"));

				// Null or empty text leaves ei null, but the cursor is still closed below.
				if(enrollmentInfoStringFromApp != null && !enrollmentInfoStringFromApp.isEmpty())
				{   
					GsonBuilder gsonBuilder = new GsonBuilder();

					Gson gson = gsonBuilder.serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create();
					try
					{
						String deserializedEnrollmentInfo = new String(Base64.decode(enrollmentInfoStringFromApp, Base64.NO_WRAP));
						ei = gson.fromJson(deserializedEnrollmentInfo,EnrollmentInfo.class);
					}
					catch(Exception e)
					{
						Logger.debug(TAG,"@queryEnrollmentInfo - exception in deserialization");
						e.printStackTrace();
						ei=null;
					}
				}
				else
				{
					Logger.debug(TAG,"@queryEnrollmentInfo - enrollmentInfoStringFromApp is null");
					ei=null;
				}	

				Logger.debug(TAG,"@queryEnrollmentInfo - closing Cursor");
				cursor.close();
			}
			else
			{
				Logger.debug(TAG,"@queryEnrollmentInfo - cursor is null");
				ei=null;
			}
		}	
		catch(Exception e)
		{	
			Logger.debug(TAG,"@queryEnrollmentInfo - exception happened somewhere!");
			e.printStackTrace();
		}	
		return ei;
	}	
}

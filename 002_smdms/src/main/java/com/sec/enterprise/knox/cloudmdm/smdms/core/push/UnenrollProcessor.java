/*
 * Runs a device unenrollment when a push message asks for it. handleProfile starts the
 * unenrollment service and timeout alarm, registers this object with MDMManager and asks the
 * server to delete the device. The DELETE_DEVICE callback then calls unenroll(), on success or
 * failure alike. unenroll() removes the profile's scripts, alarm, keys and stored profile, tells
 * the profile's MDM agent package by broadcast, deactivates the admin and uninstalls the agent.
 * Every step works on the profile field held by the PushMessageProcessor base.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentSelfUninstallerReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.core.AlarmHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.core.EnrollUnenrollReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushStorage.PushMessage.PushMessageType;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSService;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class UnenrollProcessor extends PushMessageProcessor implements NetworkOperationListener {
	/**
	 * Built once when the class loads, so every log line carries the user id and process suffix of
	 * the process that loaded it.
	 */
	private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:UnenrollProcessor";
	private static String unenrollAction = "com.sec.enterprise.knox.intent.action.UNENROLL_FROM_UMC";

    /**
     * Constructor (see {@link PushMessageProcessor#PushMessageProcessor(Context context)}
     */
    public UnenrollProcessor(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     *
     */

    @Override
    public void onNetworkOperationSuccess(NetworkOperation operation) {
    	switch(operation){
    	case DELETE_DEVICE:{
    		// The observer is dropped before unenroll() runs, so later MDMManager notifications no
    		// longer reach a processor whose profile is being torn down.
    		MDMManager.getInstance().removeObserver(this);
    		// Delete Device On Server Is Successful
    		Logger.debug(TAG, "@onNetworkOperationSuccess - DELETE DEVICE CASE");

    		// Callback
    		unenroll();

    		break;
    	}
    	// handleProfile only ever requests DELETE_DEVICE, so any other operation reaching this
    	// observer is only logged.
    	default:{
    		Logger.debug(TAG, "Unhandled Operation: "+operation.toString());
    	}
    	}
    }

    /**
     * {@inheritDoc}
     *
     */

    @Override
    public void onNetworkOperationFailure(NetworkOperation operation, ReturnCode returnCode, int responseCode) {
    	switch(operation){
    	case DELETE_DEVICE:{

    		// Unenroll still goes ahead when the server cannot delete the device, so the device is
    		// cleaned up locally whatever the server replies.
    		MDMManager.getInstance().removeObserver(this);
    		// Delete Device On Server Is Not Successful, unenroll locally anyway
    		Logger.debug(TAG, "@onNetworkOperationFailure - STILL PROCEED TO UNENROLLMENT");

    		// Callback
    		unenroll();

    		break;
    	}
    	default:{
    		Logger.debug(TAG, "Unhandled Operation: "+operation.toString());
    	}
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enum<?> onPropertyChange(Enum<?> property) {
        // Property changes are ignored; the result is always null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
	@Override
    public void handleProfile(Profile profile) {
    	Logger.debug(TAG, "@processPushMessage");

    	// Start To Run Unenrollment Service
    	JSService.startService(UnenrollProcessor.this.mContext.getApplicationContext(), "UNENROLL_SERVICE_KEY");
    	// Put Timmer To Cater App Killing Or Timeout
    	UnenrollProcessorAlarm.unenrollInProgress = true;
    	// The flag and alarm are set before the network request, so the timeout covers the whole
    	// time deletion is pending.
    	UnenrollProcessorAlarm.start();

    	// Delete Device On Server
    	MDMManager.getInstance().addObserver(UnenrollProcessor.this);

    	// URL and ids come from the inherited profile field, not from the profile parameter.
    	MDMManager.getInstance().setUrl(this.profile.getManagementService());
    	MDMManager.getInstance().deleteDevice(UnenrollProcessor.this.mContext, this.profile.getId(), this.profile.getDeviceId());
	}

	private void sendUnenrollBroadcast() {
		
		String actionToSend =  unenrollAction;
		String packageToUse =  profile.getMdmAgentPackageName();
		
		Intent intent = new Intent(actionToSend);
		// Sending to one package keeps other apps from getting the broadcast.
		// FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that package even when it is in the stopped
		// state.
		intent.setPackage(packageToUse);
		// The profile id travels under the app-secret extra key and the device id under the
		// receiver's device-id key.
		intent.putExtra(AgentUtils.appSecretExtra, profile.getId());
		intent.putExtra(EnrollUnenrollReceiver.EXTRA_DEVICE_ID, profile.getDeviceId());
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

		mContext.sendBroadcast(intent);

		Logger.system(TAG, " Unenroll Intent : " + actionToSend);
		Logger.system(TAG, " Launch Intent Package: " + packageToUse);
		Logger.system(TAG, " Launch Intent Extra("+AgentUtils.appSecretExtra+"): " + profile.getId());
		Logger.system(TAG, " Launch Intent Extra("+EnrollUnenrollReceiver.EXTRA_DEVICE_ID+"): " + profile.getDeviceId());
	}

	private void unenroll() {
		Logger.debug(TAG, "@unenroll - DO UNENROLLMENT!");

		// Remove Script
		UMCJSAgentApp.getInstance().getPolicyModule().removeProfileScripts(profile);

		// Remove Alarm
		AlarmHandler.cancelAlarm(mContext, profile.getId(), PushMessageType.UPDATE_POLICY.toString());

		// Remove UMC Client Certificate
		try {
			// Two key entries are deleted, one under the bare profile id and one under the alias
			// combined from profile id and device id. If the first delete throws, the second is
			// skipped, but unenroll still goes on.
			UMCJSAgentApp.getInstance().getSecurityModule().deleteKeyEntry(profile.getId());
			String lAlias = ServerUtils.combineAliasName(profile.getId(), profile.getDeviceId());
			UMCJSAgentApp.getInstance().getSecurityModule().deleteKeyEntry(lAlias);
		} catch (Exception e) {
			Logger.debug(TAG, e.getMessage());
			Logger.debug(TAG, "Deleting certificate exception - continuing...");
			e.printStackTrace();
		}

		// Remove Profile
		ProfileStorage.removeProfile(mContext, profile.getId(), profile.getDeviceId());

		// Notify the MDM agent
		sendUnenrollBroadcast();

		Logger.debug(TAG,"Deactivating Admin");
		try{
		// A failure here is only logged, so self-uninstall is still reached.
		UMCAdmin.deactivateAdminSliently(mContext);
		}catch (Exception e) {
			Logger.debug(TAG, e.getMessage());
			Logger.debug(TAG, "Deactivating Admin exception - continuing...");
			e.printStackTrace();
		}
		UMCJSAgentSelfUninstallerReceiver.doSelfUninstall(mContext);
	}
}

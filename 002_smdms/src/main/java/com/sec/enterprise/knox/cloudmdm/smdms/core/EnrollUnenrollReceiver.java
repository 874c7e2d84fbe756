/*
 * Handles the enroll and unenroll broadcasts named by the action strings below. An enroll intent
 * only has its device id and app secret extras logged, and the secret is shown just as "<set>" or
 * null. An unenroll intent first uses the app secret to find the stored profile and removes that
 * profile's enrolled user through PolicyManager. It then deletes the stored record that matches
 * both the secret and the device id, and lets UMCAdmin decide whether the admin can be
 * deactivated.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.PolicyManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class EnrollUnenrollReceiver extends BroadcastReceiver
{
    private static final String TAG = "[" + UserHandle.myUserId() + "]UMCJSAgent:EnrollUnenrollReceiver";
    public static String ACTION_UNENROLL = "com.sec.enterprise.knox.intent.action.UNENROLL";
    public static String ACTION_ENROLL = "com.sec.enterprise.knox.intent.action.ENROLL";
    public static String EXTRA_DEVICE_ID = "com.sec.enterprise.knox.intent.extra.DEVICE_ID";

    @Override
    public void onReceive (Context context, Intent intent)
    {
        Logger.debug (TAG, "Intent : "+ intent.getAction());
        // An action matching neither constant is ignored.
        if (intent.getAction().equals(ACTION_ENROLL)) {
            String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
            String appSecret = intent.getStringExtra(AgentUtils.appSecretExtra);
            
            Logger.system (TAG, " Intent Extra(" + EXTRA_DEVICE_ID + "): " + deviceId );
            Logger.system (TAG, " Intent Extra(" + AgentUtils.appSecretExtra + "): " + (appSecret != null ? "<set>" : null));
        } else if (intent.getAction().equals(ACTION_UNENROLL)) {
        	
            // on UnEnroll: remove the enrolled user and the stored profile
            String deviceId = intent.getStringExtra (EXTRA_DEVICE_ID);
            String appSecret = intent.getStringExtra (AgentUtils.appSecretExtra);
            
            Logger.system (TAG, " Intent Extra(" + EXTRA_DEVICE_ID + "): " + deviceId);
            Logger.system (TAG, " Intent Extra(" + AgentUtils.appSecretExtra + "): " + (appSecret != null ? "<set>" : null));
            // Without a secret no profile can be matched, so both removals are skipped.
            if (appSecret != null)
            {
                Profile profile = ProfileStorage.getProfileByAppSecret (context, appSecret);
                if(profile != null){
                	// The stored-record deletion below runs whether or not a profile was found
                	// here, and it also needs the device id to match, so a secret sent with
                	// another device id removes the user but keeps the record.
                	PolicyManager.getInstance(context).removeEnrolledUser(profile);
                }
                ProfileStorage.removeProfileByAppSecret(context, appSecret, deviceId);
            }
            else
            {
                // The admin deactivation check below still runs after this error.
                Logger.error (TAG, "APP SECRET is null");
            }
            
            /* 
             * Check and deactivate UMC Admin
             */
            UMCAdmin.deactivateUMCAdminIfNotRequired(context, -1);
            
        }
    }
}

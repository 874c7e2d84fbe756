/*
 * Links enrollment profiles to AdminManager admins and users, both keyed by the profile's
 * management service URL. getInstance stores the context and the AdminManager before constructing,
 * because the constructor performs the one-time JS engine setup and initializes AdminManager with
 * this object as its policy listener. The add and remove methods check whether the admin and the
 * user exist before changing anything: an admin is created together with its first user and
 * removed after its last user. As a PolicyListener it clears the handled policy push, and as a
 * NetworkOperationListener it only logs and detaches from MDMManager.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushStorage.PushMessage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushStorage.PushMessage.PushMessageType;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.DummyPermissions;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.PolicyListener;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json.PolicyReport;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.MyKnoxUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class PolicyManager implements PolicyListener, NetworkOperationListener {

    private static PolicyManager instance = null;
    private static AdminManager gAdminManager = null;
    /**
     * Log tag prefixed with the current user id and the process suffix.
     */
    private static final String  TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]" + "UMCJSAgent:" + "PolicyManager";
    private static Context context = null;
    
    private static String[] permissions  = DummyPermissions.getAllPermissions();

    public static String NAME = "Policy Report";
    public static String DESCRIPTION = null;
    
    public synchronized static PolicyManager getInstance(Context cntxt) {
        if(instance == null) {
        	context = cntxt;
        	// Assigned before the constructor runs, because the constructor calls
        	// gAdminManager.init.
        	gAdminManager = AdminManager.getInstance();
            instance = new PolicyManager();
        }
        return instance;
    }

    private PolicyManager() {
    	
        JSScriptEngine.jsEngineOneTimeSetup();
        
        gAdminManager.init(context, this);
    }
    
    public void addEnrolledUser(Profile profile,
            String userId, ComponentName adminId, int adminUid) {
        Logger.debug(TAG, "@addEnrolledUserWithPDAI");
        // The management service URL is the key for both the admin and its users.
        String mdmUrl = profile.getManagementService();
        // There are three cases: with no admin, the admin is created from adminUid and adminId and
        // then the user is added; with the admin present but the user missing, only the user is
        // added; with both present, nothing changes.
        if (!gAdminManager.isAdminExist(mdmUrl)) {
           Logger.debug(TAG, "@addEnrolledUserWithPDAI" + " with adminUID I : "+adminUid+"   mdmUrl = "+mdmUrl);
           gAdminManager.addCloudMDMAdminWithPDAI(mdmUrl, adminUid, adminId);
           gAdminManager.addUser(mdmUrl, userId);
        } else if (!gAdminManager.isUserExist(mdmUrl, userId)) {
            gAdminManager.addUser(mdmUrl, userId);
        }
    }
    
    /**
     * The result depends on the case: with no admin it is the result of creating the admin, and
     * the later addUser result is not returned; with the admin present it is the addUser result,
     * or false if the user was already enrolled.
     */
    public boolean addEnrolledUserSharingOwnership(Profile profile, String userId, String installedPackage){

      boolean added;
      String mdmUrl = profile.getManagementService();
      if(!gAdminManager.isAdminExist(mdmUrl)) {
   		  Logger.debug(TAG, "@addEnrolledUserSharingOwnershipWithoutProxyAdmin - admin does not exist");
          added = gAdminManager.addCloudMDMAdminShareOwnershipWithLocalAdminWithOutProxyAdmin(mdmUrl, installedPackage);
          gAdminManager.addUser(mdmUrl, userId);
      }
      else{
      	  if(!gAdminManager.isUserExist(mdmUrl, userId)) {
      		  Logger.debug(TAG, "@addEnrolledUserSharingOwnershipWithoutProxyAdmin - admin does exist but user does not exist. Adding user.");
              added = gAdminManager.addUser(mdmUrl, userId);
          }else{
          	  Logger.debug(TAG, "@addEnrolledUserSharingOwnershipWithoutProxyAdmin - still exist");
          	  added = false;
          }
      }
      return added;
      
    	
    }

    public void removeEnrolledUser(Profile profile) {

        String mdmUrl = profile.getManagementService();
        // The profile's email serves as the user id.
        String userId = profile.getEmail();

        if (gAdminManager.isAdminExist(mdmUrl)) {
            if (gAdminManager.isUserExist(mdmUrl, userId)) {
                if (!(gAdminManager.removeUser(mdmUrl, userId))) {
                    Logger.debug(TAG, "Failure removing User");
                }
                else {
                    // The admin is removed only after its last user is gone; failures at either
                    // step are logged and not retried.
                    if (!gAdminManager.hasEnrolledUsers(mdmUrl)) {
                        if (!gAdminManager.removeAdmin(mdmUrl)) {
                            Logger.debug(TAG,
                                        "Not able to remove the admin " + mdmUrl);
                        }
                    }
                }
            }
        }
    }

    public void removeProfileScripts(Profile profile) {
        // Removes only the enrolled user and, if that user was the last one, the admin.
        removeEnrolledUser(profile);
    }
    
    public AdminManager getAdminManager() {
        return gAdminManager;
    }

    /**
     * The mdmUrl argument is used as a management service URL; if no profile matches, nothing
     * happens. The report is not sent to the server.
     */
    @Override
    public void onPoliciesApplied(String mdmUrl, String scriptId, PolicyReport report) {

    	Logger.debug(TAG, "DEFAULT ONPOLICIESAPPLIED");
    	
    	Profile profile = ProfileStorage.getProfileByManagementService(context, mdmUrl);
    	
    	if (profile == null) {
    		return;
    	}
    	
        Logger.debug(TAG, "No longer posting report to server");

    	Logger.debug(TAG, "DEFAULT ONPOLICIESAPPLIED - Remove the current push message");
        // The push to remove is identified by the profile id, the profile's device id and the
        // UPDATE_POLICY type.
        PushStorage.removePush(context, new PushMessage(profile.getId(), profile.getDeviceId(), PushMessageType.UPDATE_POLICY));

    	PushManager.getInstance(context).queuePush(null);
    	
    	Logger.debug(TAG, "DEFAULT ONPOLICIESAPPLIED - DONE");

    }

    
    @Override
    public void onNetworkOperationSuccess(NetworkOperation type) {
    	Logger.debug(TAG, "onNetworkOperationSuccess - Report successfully sent to server");
        // Detaches itself on success, just as on failure, so later operations no longer reach this
        // listener.
        MDMManager.getInstance().removeObserver(this);

    }
    
    @Override
    public void onNetworkOperationFailure(NetworkOperation type, ReturnCode rc, int responseCode) {
        
    	if(UMCJSAgentApp.isMyKnox) {
        	MyKnoxUtils.stopWSCreationUIofMKEF(0);
        }
    	Logger.debug(TAG, "onNetworkOperationFailure - Failed to send report to server");
        MDMManager.getInstance().removeObserver(this);
    }

    @Override
    public Enum<?> onPropertyChange (Enum<?> property) {
        return null;
    }
    
    
}

package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.AppIdentity;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.List;

/**
 * Wraps the ApplicationPolicy runtime permission calls. The operation codes used here are 0
 * revoke, 1 force allow and 2 force deny.
 */
public class PermissionManager {

	private static final String TAG = "["
			+ UserHandle.myUserId()
			+ "]UMCJSAgent:PermissionManager";

	/**
	 * Method to force allow a set of permissions for an app
	 * @param context
	 * @param packageName
	 * @param permissionList
	 * @return
	 */
	public static boolean forceAllowRuntimePermission(Context context, String packageName, List<String> permissionList){
		Logger.debug(TAG, "@forceAllowRuntimePermission");
		Logger.debug(TAG, "@forceAllowRuntimePermission - packageName : " + packageName);
		
		// operation 1: force allow
		boolean result = applyRuntimePermissionPolicy(context, packageName, permissionList, 1);
		
		Logger.debug(TAG, "@forceAllowRuntimePermission - result = " + result);
		return result;
	}
	
	/**
	 * Method to revoke ForceAllow of permissions for an app
	 * @param context
	 * @param packageName
	 * @param permissionList
	 * @return
	 */
	public static boolean revokeForceAllowRuntimePermission(Context context, String packageName, List<String> permissionList){
		Logger.debug(TAG, "@revokeForceAllowRuntimePermission");
		Logger.debug(TAG, "@revokeForceAllowRuntimePermission - packageName : " + packageName);
		
		// operation 0: revoke
		boolean result = applyRuntimePermissionPolicy(context, packageName, permissionList, 0);
		
		Logger.debug(TAG, "@revokeForceAllowRuntimePermission - result = " + result);
		return result;
	}
	
	/**
	 * Method to force deny a set of permissions for an app
	 * @param context
	 * @param packageName
	 * @param permissionList
	 * @return
	 */
	public static boolean denyForceAllowRuntimePermission(Context context, String packageName, List<String> permissionList){
		Logger.debug(TAG, "@denyForceAllowRuntimePermission");
		Logger.debug(TAG, "@denyForceAllowRuntimePermission - packageName : " + packageName);
		
		// operation 2: force deny
		boolean result = applyRuntimePermissionPolicy(context, packageName, permissionList, 2);
		
		Logger.debug(TAG, "@revokeForceAllowRuntimePermission - result = " + result);
		return result;
	}
	
	/**
	 * Method to get a list of runtime permissions for an app
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static List<String> getRuntimePermissionList(Context context, String packageName){
		// Returns null when the service call throws, including when the enterprise policy service
		// is unavailable.
		List<String> runtimePermList = null;
		
		try{
			//Retrieve permission list from KPM API
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
			ApplicationPolicy appPolicy = edm.getApplicationPolicy();
			runtimePermList = appPolicy.getRuntimePermissions(packageName, 1);
		}catch(Throwable t){
			Logger.debug(TAG, "@getRuntimePermissionList - got exception : " + t.getMessage());
			t.printStackTrace();
		}
		
		return runtimePermList;
	}
	
	/**
	 * Returns true only when the API returns 0. Any other code, including ones outside -1 to -4,
	 * or any Throwable gives false.
	 */
	private static boolean applyRuntimePermissionPolicy(Context context, String packageName,
			List<String> permissionList, int permissionOperation){
		Logger.debug(TAG, "@applyRuntimePermissionPolicy");
		
		boolean result = false;
		
		try{
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
			ApplicationPolicy appPolicy = edm.getApplicationPolicy();
			AppIdentity app = new AppIdentity();
			app.setPackageName(packageName);
			
			int apiResult = appPolicy.applyRuntimePermissions(app, permissionList, permissionOperation);
			Logger.debug(TAG, "@applyRuntimePermissionPolicy - apiResult = " + apiResult);
			
			/* 
			 * KPM return code can be checked here and appropriate handle can be taken based on requirement
			 * */
			switch(apiResult){
			// Codes -1 to -4 are listed separately but end the same as an unlisted code.
			case 0:
				result = true;
				break;
			case -1:
			case -2:
			case -3:
			case -4:
				result = false;
				break;
			}
			
		}catch(Throwable t){
			Logger.debug(TAG, "@applyRuntimePermissionPolicy - got exception : " + t.getMessage());
			t.printStackTrace();
		}
		
		Logger.debug(TAG, "@applyRuntimePermissionPolicy - result = " + result);
		
		return result;
	}
	
	
}

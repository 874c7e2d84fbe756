/*
 * Starts PreloadAppService with one of two action strings, one for a first install and one for an
 * upgrade of preloaded apps. The class is set explicitly, so the action only selects which job the
 * service runs.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

public class PreloadAppManager {

	private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:PreloadAppManager";
	
	public void installPreload(Context context){
		Log.d(TAG, "installPreloadApp");
		startService(context, "com.sec.enterprise.knox.cloudmdm.smdms.agent.PreloadAppService.installPreload");
	}
	
	public void upgradePreload(Context context){
		Log.d(TAG, "upgradePreloadApp");
		startService(context, "com.sec.enterprise.knox.cloudmdm.smdms.agent.PreloadAppService.updatePreload");
	}
	private void startService(Context context, String action){
		Intent startIntent = new Intent(action);
		startIntent.setClass(context, PreloadAppService.class);
		context.startService(startIntent);
	}
}

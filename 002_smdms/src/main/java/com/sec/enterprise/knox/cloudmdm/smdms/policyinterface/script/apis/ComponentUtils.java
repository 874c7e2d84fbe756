/*
 * Gives scripts the ComponentName of the admin registered for the engine's mdmurl, read through
 * AdminManager.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class ComponentUtils {
	private Context mContext;
	private JSScriptEngine theEngine;
	
	private static final String TAG = "["+UserHandle.myUserId()+
			"]["+UMCJSAgentApp.getProcessSuffix()+
			"]UMCJSAgent:ComponentUtils";
	
	public ComponentUtils(Context ctx, JSScriptEngine engine)
	{
		mContext = ctx;
		theEngine = engine;
	}
	
	public android.content.ComponentName getComponentName()
	{
		try {
			
			// If getAdmin or getAppAdminInfo returns null, the chain throws NullPointerException,
			// which the catch below turns into a null result.
			ComponentName cn =
			      AdminManager.getInstance()
			                  .getAdmin(theEngine.mdmurl)
			                  .getAppAdminInfo().mCN;
			if ( cn != null )
			{
				return cn;
			}
			else
			{
				return null;
			}
			
		} catch ( Exception e ) {
			Logger.debug(TAG, "Exception caught in ComponentUtils.getComponentName; Printing stacktrace :");
			e.printStackTrace();
		}
		
		// Reached only after an exception, so scripts see null for any lookup failure.
		return null;
	}
}

/*
 * Builds an EnterpriseVpnStatusCallback that forwards each VPN status update to a script function.
 * The JavaScript engine given to the constructor runs that function. A caller creates one of these
 * per engine, then passes a script Function to createEnterpriseVpnStatusCallback and registers the
 * returned object wherever VPN status is reported.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.EnterpriseVpnStatusCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import org.mozilla.javascript.Function;

public class CallbackUtils {
	private Context mContext;
	JSScriptEngine theEngine;
	static final String TAG = "["+UserHandle.myUserId()+
	"]["+UMCJSAgentApp.getProcessSuffix()+
	"]UMCJSAgent:CallbackUtils";
	
	public CallbackUtils(Context ctx, JSScriptEngine engine)
	{
		mContext = ctx;
		theEngine = engine;
	}
	
	/**
	 * fn must not be null: fn.toString() then throws, the catch logs it and the method returns
	 * null.
	 */
	public EnterpriseVpnStatusCallback createEnterpriseVpnStatusCallback(final Function fn) {
		try {
			Logger.debug(TAG, "@createEnterpriseVpnStatusCallback");
			Logger.debug(TAG, "@createEnterpriseVpnStatusCallback fn : " +fn.toString());
			
			EnterpriseVpnStatusCallback cb = new EnterpriseVpnStatusCallback() {
				
				@Override
				public void updateStatus(String vpnName, int vpnType, String status) {
					Logger.debug(TAG, "@createEnterpriseVpnStatusCallback - updateStatus callback!!!!!!!!!!");
					// The script function receives the values as positional arguments in this
					// order, with vpnType boxed to an Integer.
					Object[] args = {vpnName, vpnType, status};
					// The callback runs on whatever thread delivers the update, so the thread is
					// logged before the script is run.
					AgentUtils.logThreadInfo(TAG);
					theEngine.executeAJavaScriptFunction(fn, args);
				}
			};
			
			return cb;
		} catch ( Throwable t ) {
			Logger.debug(TAG, "@createEnterpriseVpnStatusCallback - exception caught!");
			t.printStackTrace();
		}
		return null;
	}
	

}

/*
 * Broadcast receiver that logs the action of each intent delivered to it and does nothing else; it
 * keeps no state and calls no other code in this document.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class UniversalIntentsReceiver extends BroadcastReceiver {
	
	private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:UniversalEDMIntentsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		Logger.debug(TAG, intent.getAction());
		
		
	}
}

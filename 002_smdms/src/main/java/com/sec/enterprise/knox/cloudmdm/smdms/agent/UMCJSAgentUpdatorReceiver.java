/*
 * Handles the broadcast an app receives after its own package is updated. On MY_PACKAGE_REPLACED
 * it only logs that the update succeeded, and it logs any other action as stray; no state is
 * changed.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class UMCJSAgentUpdatorReceiver extends BroadcastReceiver {
    
    private final static String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:" + "UMCJSAgentUpdatorReceiver";
    
    @Override
    public void onReceive(Context context, Intent myIntent) {
        Context appContext = context.getApplicationContext();
        
        Logger.debug(TAG, "~~~~~~ @UMCJSAgentUpdatorReceiver ~~~~~~");
        Logger.debug(TAG, "@UMCJSAgentUpdatorReceiver, INTENT : " + myIntent.getAction());
        
        // Only the action string is examined; extras and data are ignored.
        if (myIntent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            Logger.debug(TAG, "@UMCJSAgentUpdatorReceiver - AGENT IS SUCCESSFULLY UPDATED!");
            
        } else {
            Logger.debug(TAG, "Stray intent : " + myIntent.getAction());
        }
        
        Logger.debug(TAG, "~~~~~~ @UMCJSAgentUpdatorReceiver end ~~~~~~");
        
    }
}

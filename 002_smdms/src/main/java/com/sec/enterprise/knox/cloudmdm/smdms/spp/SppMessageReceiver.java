/*
 * Handles broadcasts for the SPP push service. When the package com.sec.spp.push is installed, it
 * broadcasts a registration request carrying this app's package name. When a push broadcast
 * arrives, it parses the appData extra as JSON and passes it to each listener in a static set.
 * Listeners join that set through the one-argument constructor or addCallback, so every receiver
 * instance in the process delivers to the same listeners.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.spp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Handles the broadcast receiver for the SPP protocol.
 * 
 */
public class SppMessageReceiver extends BroadcastReceiver {
	
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:SppMessageReceiver";

    /**
     * A HashSet, so a listener that is equal to one already added is kept once, and delivery order
     * is unspecified.
     */
    public static HashSet<SppListener> callbacks = new HashSet<SppListener>();
    
    public SppMessageReceiver(SppListener callback) {
        SppMessageReceiver.callbacks.add(callback);
    }
    
    /**
     * Creates a receiver without adding a listener; it still delivers to listeners already in the
     * shared set.
     */
    public SppMessageReceiver() {

    }
    
    public static void addCallback(SppListener listener) {
    	SppMessageReceiver.callbacks.add(listener);
    }
     
    /**
     * Receives, processes and forwards each SPP push message to the registered listeners.
     * 
     * @param context Android context for the broadcast
     * @param intent Intended purpose of the action
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        log(this, "onReceive");

        String action = intent.getAction();
        log(this, "onReceive - action : " + action);
        
        // getAction must not be null here, because equals is called on it.
        if (action.equals("android.intent.action.PACKAGE_ADDED")) {
        	
        	// For a package broadcast, the data URI's scheme-specific part is the package name.
        	String mPkgName = intent.getData().getSchemeSpecificPart();
        	 
        	log(this, "onReceive. ACTION_PACKAGE_ADDED. mPkgName:" + mPkgName);
            if (mPkgName.equals("com.sec.spp.push")) {
            	log(this, "onReceive. installed SPP. Request register");
            	
            	 Intent sppIntent = new Intent("com.sec.spp.action.SPP_REQUEST");
            	 sppIntent.putExtra("reqType", 1);
            	 sppIntent.putExtra("appId", "YOUR_SPP_APP_ID");
            	 sppIntent.putExtra("userdata", context.getPackageName());
                 context.sendBroadcast(sppIntent);

            }
        }
   
        // Push Message
        if (action.equals("YOUR_SPP_APP_ID")) {

            log(this, "received push msg from server");
            log(this, "appId = " + intent.getStringExtra("appId"));
            String msg = intent.getStringExtra("appData");
            log(this, "msg = " + msg);
            
			try {
				Logger.info(TAG, "SppInfo:" + msg);
				// A JSON parse error, or an exception thrown by any listener, is caught below. The
				// message is then logged, and listeners after the failing one are not called.
				JSONObject jsonMsg = new JSONObject(msg);
				// The field is public and not final, so it could be reassigned to null; this check
				// guards against that.
				if (SppMessageReceiver.callbacks != null) {
					Logger.debug(TAG, "Spp callback is not null. Size = " + SppMessageReceiver.callbacks.size());
					for (SppListener callback : SppMessageReceiver.callbacks)
					{
						// A HashSet allows one null element, so null entries are skipped.
						if (callback != null) {
							callback.onPushMessage(jsonMsg);
						}
					}
				} else {
					Logger.debug(TAG, "Spp callback is null in spp msg receiver");
				}
				return;
			} catch (Exception e) {
				Logger.error(TAG, "error is bad");
				e.printStackTrace();
			}
        // NotificationAck result
        } else if (action.equals("com.sec.spp.NotificationAckResultAction")) {
            log(this, "received NotificationAck result");

            intent.getStringExtra("appId");
            intent.getBooleanExtra("ackResult", true);
            intent.getStringExtra("notificationId");
        }
    }
    
 
    /**
     * Each message is prefixed with the simple class name of the object passed in.
     */
    private void log(Object o, String str) {
        Logger.debug(TAG, "[" + o.getClass().getSimpleName() + "] " + str);
    }

}

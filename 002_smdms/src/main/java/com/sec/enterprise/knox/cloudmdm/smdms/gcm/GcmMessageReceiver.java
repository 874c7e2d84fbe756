/*
 * Receives GCM broadcasts and turns each one into a message for the handler given through
 * setHandlerContext, so all processing happens on that handler's thread. A registration broadcast
 * becomes either an unregistered notice or a registered message carrying the id, or null on error,
 * which the handler reports as a failure. A receive broadcast whose message type is gcm has its
 * extras copied into a JSONObject and posted as a push request. Until setHandlerContext has been
 * called, every broadcast is ignored.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class receives intents from the Google Cloud Messaging Server. New GCM
 * id or a device push messages are sent by GCM server on to this class
 */
public class GcmMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:GcmMessageReceiver";
    /**
     * Static, so the receiver instances the system creates for each broadcast see what
     * GcmRegistrar set; each later setHandlerContext call replaces both values.
     */
    private static Handler mHandler;
    private static Context mContext;

    public static void setHandlerContext(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(TAG, "GcmMessageReceiver Intent Action= " + intent.getAction());

        if (mHandler != null) {

            /*
             * Each Registration intent should have a registration error or id
             * from GCM server
             */
            if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {

                // The error extra is checked first, so an intent carrying both an error and an id
                // is treated as a failure.
                if (intent.getStringExtra("error") != null) {
                    Logger.debug(TAG, "Error: " + intent.getStringExtra("error"));
                    Message msg = Message.obtain(mHandler, GcmHandler.GCM_ON_DEVICE_REGISTERED,
                            null);
                    mHandler.sendMessage(msg);

                } else if (intent.getStringExtra("unregistered") != null) {
                    Logger.debug(TAG, "Device Unregistered...");
                    Message msg = Message.obtain(mHandler, GcmHandler.GCM_ON_DEVICE_UNREGISTERED,
                            null);
                    mHandler.sendMessage(msg);

                } else {
                    Logger.debug(TAG, "Device Registered...");
                    // Null when the extra is absent; if no id is stored yet, the handler then
                    // reports an empty id to the callback.
                    String registrationId = intent.getStringExtra("registration_id");
                    Message msg = Message.obtain(mHandler, GcmHandler.GCM_ON_DEVICE_REGISTERED,
                            registrationId);
                    mHandler.sendMessage(msg);
                }

                setResultCode(Activity.RESULT_OK);

                /* Each Receive intent should have Push message from GCM server */
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                Logger.debug(TAG, "Device GCM Message Received....");
                String messageType = com.google.a.a.a.a.a(mContext).a(intent);

                Logger.info(TAG, "recieved this" + messageType);
                // Only the gcm type is forwarded; any other type is logged with its mdm-message
                // extra and dropped.
                if ("gcm".equals(messageType)) {
                    Bundle data = intent.getExtras();
                    Message msg = Message.obtain(mHandler, GcmHandler.GCM_ON_SERVER_PUSH_REQUEST,
                            bundleToJson(data));
                    mHandler.sendMessage(msg);
                } else {
                    String mdmMessage = intent.getExtras().getString("mdm-message");
                    Logger.debug(TAG, "unrecognized message : " + mdmMessage);
                }

                setResultCode(Activity.RESULT_OK);
            }
        }
    }

    /**
     * Copies each extra into a JSONObject under the same key, logging each one first; a value that
     * JSONObject.put rejects is skipped after its stack trace is printed, so the remaining keys
     * are still copied.
     */
    private JSONObject bundleToJson(Bundle bundle) {

        Logger.info(TAG, "Converting bundle to JSON now!");
        JSONObject json = new JSONObject();
        String formatString = "%s %s (%s)";
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Example: a key message holding the String hi logs as "message hi
            // (java.lang.String)".
            String logString = String.format(formatString, key, value.toString(),
                    value.getClass().getName());
            Logger.debug(TAG, logString);
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json;
    }
}

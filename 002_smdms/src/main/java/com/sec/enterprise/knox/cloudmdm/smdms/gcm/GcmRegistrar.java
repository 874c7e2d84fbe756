package com.sec.enterprise.knox.cloudmdm.smdms.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

/**
 * Keeps the GCM registration id and runs GCM work on a background handler
 * thread
 */
public class GcmRegistrar {

    private Context mContext;
    private HandlerThread handlerThread;
    /**
     * Runs on handlerThread, so all registration and push work stays off the caller's thread.
     */
    GcmHandler handler;
    GcmRegistrationCallback callback;

    com.google.a.a.a.a gcmClient;

    /**
     * This will create a handler thread instance and wait for any messages to
     * handle
     *
     * @param context : The instance of app context
     * @param callbackIn : Receives the registration result and push messages
     */
    public GcmRegistrar(Context context, GcmRegistrationCallback callbackIn) {

        this.mContext = context;
        callback = callbackIn;

        /* Create a background thread to be used */
        handlerThread = new HandlerThread("GcmServiceHandler", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which needs a running looper.
        handlerThread.start();
        handler = new GcmHandler(this, handlerThread.getLooper());

        gcmClient = com.google.a.a.a.a.a(mContext);

        /*
         * Hands the context and handler to GcmMessageReceiver, which forwards
         * messages from GCM to the handler
         */
        GcmMessageReceiver.setHandlerContext(mContext, handler);
    }

    /**
     * Returns the stored registration id. If none is stored, the device is
     * registered with the GCM server in the background.
     *
     * @return : The stored registration id or null if it is not found
     */
    public String getRegistrationId() {

        String registrationId = loadRegistrationId();
        if (registrationId == null) {
            Message msg = Message.obtain(handler, GcmHandler.GCM_REGISTER_DEVICE, null);
            handler.sendMessage(msg);

        }

        return registrationId;
    }

    /**
     * This saves the registration Id received from GCM
     *
     * @param registrationId :The registration id from GCM
     */
    final void saveRegistrationId(String registrationId) {

        // A null id is ignored. An empty string is stored, and loadRegistrationId then reports
        // that as null, so saving "" clears the id.
        if (registrationId != null) {
            SharedPreferences settings = mContext.getSharedPreferences(GcmRegistrar.class.getSimpleName(),
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor;
            if (settings == null) {
                editor = null;
            } else {
                editor = settings.edit();
            }

            if (editor != null) {
                editor.putString("gcm_registration_id", registrationId);
                editor.commit();
            }

        }
    }

    /**
     * This loads the registration from memory
     *
     * @return :The registration id from memory or null if it is not there
     */
    @SuppressLint("NewApi")
    final String loadRegistrationId() {

        // Uses the preference file "GcmRegistrar", under the key "gcm_registration_id".
        SharedPreferences settings = mContext.getSharedPreferences(GcmRegistrar.class.getSimpleName(),
                Context.MODE_PRIVATE);
        String registrationId = null;
        if (settings != null) {
            registrationId = settings.getString("gcm_registration_id", "");
            // An empty stored value counts as no registration, so the next getRegistrationId
            // starts a new registration.
            if (registrationId == null || registrationId.isEmpty()) {
                return null;
            }
        }
        return registrationId;
    }
}

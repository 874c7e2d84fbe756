/*
 * Runs GCM registration and push delivery on the looper it is built with, choosing the work by
 * msg.what. A register request gets an id from the registrar's client and reposts it as
 * GCM_ON_DEVICE_REGISTERED to the registrar's handler, which GcmRegistrar builds as this same
 * handler. That step stores the id and reports it to the registrar's callback. Push payloads
 * arrive as JSONObject messages and go straight to the callback, while an unregistration result
 * clears the stored id to an empty string.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.gcm;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import org.json.JSONObject;

/**
 * This handles any messages sent to the Gcm Service
 */
class GcmHandler extends Handler {

    /**
     * Initial registration with GCM server
     */
    public static final int GCM_REGISTER_DEVICE = 1;

    /**
     * On any new push messages
     */
    public static final int GCM_ON_SERVER_PUSH_REQUEST = 2;
    /**
     * On device registration done with GCM server
     */
    public static final int GCM_ON_DEVICE_REGISTERED = 3;
    /**
     * On Unregister device
     */
    public static final int GCM_UNREGISTER_DEVICE = 4;
    /**
     * On device unregistration done with GCM server
     */
    public static final int GCM_ON_DEVICE_UNREGISTERED = 5;
    /**
     * Shared owner of the client, the preference store, the callback and the handler that messages
     * are reposted to; read on every message.
     */
    GcmRegistrar registrar;

    public GcmHandler(GcmRegistrar reg, Looper looper) {
        super(looper);
        registrar = reg;
    }

    /**
     * This handles any messages sent to the Gcm Service
     */
    @SuppressLint("NewApi")
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case GCM_REGISTER_DEVICE: {

                Logger.debug(GcmServiceTag.TAG, "GCM_REGISTER_DEVICE");
                String registrationId = null;
                try {
                    // Runs on this handler's looper thread rather than the caller's; an
                    // IOException reports an empty id to the callback so it is not left waiting.
                    registrationId = registrar.gcmClient.b("YOUR_GCM_SENDER_ID");

                    // A null or empty id ends this case with nothing stored and no callback call.
                    if (registrationId != null && !registrationId.isEmpty()) {
                        Message gcmMessage = Message.obtain(registrar.handler,
                                GCM_ON_DEVICE_REGISTERED, registrationId);
                        registrar.handler.sendMessage(gcmMessage);
                    }
                } catch (IOException e) {

                    if (registrar.callback != null) {
                        registrar.callback.onDeviceRegistered("");
                    }

                    Logger.error(GcmServiceTag.TAG, "Device registration message. " + e.getMessage());
                }
                break;
            }

            case GCM_ON_SERVER_PUSH_REQUEST: {

                Logger.debug(GcmServiceTag.TAG, "GCM_ON_SERVER_PUSH_REQUEST");
                JSONObject response = (JSONObject) msg.obj;
                // A push with no payload object is logged and dropped before the callback is
                // reached.
                if (response == null) {
                    Logger.error(GcmServiceTag.TAG,
                            "Push message from Gateway server is null or empty");
                    return;
                }

                if (registrar.callback != null) {
                    registrar.callback.onPushReceived(response);
                } else {
                    Logger.error(GcmServiceTag.TAG, "Core callback is null");
                }
                break;
            }

            case GCM_ON_DEVICE_REGISTERED: {
                Logger.debug(GcmServiceTag.TAG, "GCM_ON_DEVICE_REGISTERED");

                // An already stored id wins: when one is found the message is ignored and the
                // callback is not called again, so a repeated registration result is dropped.
                String gcmId = registrar.loadRegistrationId();
                if (gcmId == null) {
                    gcmId = (String) msg.obj;
                    if (gcmId != null && !gcmId.isEmpty()) {
                        registrar.saveRegistrationId(gcmId);

                        if (registrar.callback != null) {

                            registrar.callback.onDeviceRegistered(gcmId);

                        } else {
                            Logger.error(GcmServiceTag.TAG, "Core callback is null");
                        }
                    } else {
                        Logger.error(GcmServiceTag.TAG, "GCM Id from GCM is null or empty");

                        // Failure is reported as an empty string, the same value the IOException
                        // path above sends.
                        if (registrar.callback != null) {
                            registrar.callback.onDeviceRegistered("");
                        }
                    }
                }
                break;
            }

            case GCM_UNREGISTER_DEVICE: {
                Logger.debug(GcmServiceTag.TAG, "GCM_UNREGISTER_DEVICE");
                try {
                    // Any Exception is only logged; only the GCM_ON_DEVICE_UNREGISTERED case
                    // clears the stored id.
                    registrar.gcmClient.unregister();
                } catch (Exception ex) {
                    Logger.error(GcmServiceTag.TAG, "Device Unregistration message. " + ex.getMessage());
                }
                break;
            }

            case GCM_ON_DEVICE_UNREGISTERED: {
                Logger.debug(GcmServiceTag.TAG, "GCM_ON_DEVICE_UNREGISTERED");
                // Stores an empty string instead of removing the key; loadRegistrationId treats
                // empty as absent, so the next getRegistrationId call registers again.
                registrar.saveRegistrationId("");
                break;
            }
        }
    }
}

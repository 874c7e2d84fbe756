/*
 * Handles the reply to the device update PUT sent by MDMManager.updateDevice. It keeps that call's
 * alias because a successful body is passed with it to processEnrollDeviceResponse. That method
 * parses the device and, when a CSR is pending, stores the returned certificate with the key pair
 * under the alias combined with the device id. After that, the stored device's id and push id are
 * logged and the base success path runs. Failures take the same status, -1 and unknown-error-code
 * routes as the other handlers, with a certificate re-query on pinning-prefixed transport errors.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

class UpdateDeviceHandler extends AsyncResponseHandler {

    /**
     * Alias of the update call, needed in the response callback because that callback has no other
     * link to it.
     */
    private final String aliasName;
    final MDMManager mdmManager;

    UpdateDeviceHandler(MDMManager mdmManager, NetworkOperation operation, ObservableManager manager, Looper looper, String alias){
        super(operation, manager, looper);
        this.mdmManager = mdmManager;
        this.aliasName = alias;
    }

    @Override
    public void onResponse(Response response) {
        Logger.debug(MDMManager.NAME_TAG, "OKHTTP ONRESPONSE UPDATEDEVICE");
        try {

            int code = response.code();
            ResponseBody body = response.body() ;
            String result = body != null ? body.string() : null ;
            if(response.isSuccessful()) {

                if(!mdmManager.processEnrollDeviceResponse(aliasName, result)) {
                    super.onFailure(code, "Enroll device error");
                }
                else {
                    Logger.debug(MDMManager.NAME_TAG, "Updatedevice result: " + mdmManager.device.getId() + ":" + mdmManager.device.getProfile().getPushId());
                    super.onSuccess(code, result);
                }
            }
            else {
                super.onFailure(code, result);
            }
        } catch (IOException e) {

            Logger.error(MDMManager.NAME_TAG, "IOException" + e.getMessage());
            super.onFailure(-1, null);
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        Logger.debug(MDMManager.NAME_TAG,"OKHTTP ONFAILURE UPDATEDEVICE");
        if(e.getMessage() != null && e.getMessage().startsWith("[pinning]")) {
            PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext()).queryAndSaveCertificates();
        }
        super.onFailure(NetworkOperation.unknownErrorCode, null) ;

    }

}

/*
 * Turns the OkHttp callbacks for a device deletion request into calls on the base handler's
 * success and failure paths. A received response is read fully into a string and routed by its
 * HTTP status. A transport failure is reported with the generic unknown error code. When the
 * failure message starts with the pinning prefix, it first asks the PinningManager to query and
 * save certificates again. No manager state is changed here.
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

class DeleteDeviceHandler extends AsyncResponseHandler {
    final MDMManager mdmManager;

    DeleteDeviceHandler(MDMManager mdmManager, NetworkOperation operation, ObservableManager manager, Looper looper){
        super(operation, manager, looper);
        this.mdmManager = mdmManager;
    }

    @Override
    public void onResponse(Response response) {
        Logger.debug(MDMManager.NAME_TAG, "OKHTTP ONRESPONSE DELETEDEVICE");
        try {

            int code = response.code();
            ResponseBody body = response.body() ;
            // The body is read once into a string; a missing body yields null, and a read error
            // falls to the catch below.
            String result = body != null ? body.string() : null ;
            if(response.isSuccessful()) {
                super.onSuccess(code, result);
            }
            else {
                super.onFailure(code, result);
            }
        } catch (IOException e) {

            Logger.error(MDMManager.NAME_TAG, "IOException" + e.getMessage());
            // -1 marks a body read failure and cannot be confused with any HTTP status.
            super.onFailure(-1, null);
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        Logger.debug(MDMManager.NAME_TAG,"OKHTTP ONFAILURE DELETEDEVICE");
        if(e.getMessage() != null && e.getMessage().startsWith("[pinning]")) {
            PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext()).queryAndSaveCertificates();
        }
        super.onFailure(NetworkOperation.unknownErrorCode, null) ;

    }
}

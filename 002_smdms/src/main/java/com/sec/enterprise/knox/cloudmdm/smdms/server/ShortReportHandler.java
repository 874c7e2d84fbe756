/*
 * Handles the reply to error and event reports posted by MDMManager.postReport; the operation
 * passed in says which of the two it is. On success it first calls the base success path and then
 * lets the manager replace its report field with the parsed body. Non-2xx statuses carry their
 * status and body to the base failure path. Read errors use -1, and transport errors use the
 * unknown error code after a certificate re-query when the message has the pinning prefix.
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

class ShortReportHandler extends AsyncResponseHandler {

    final MDMManager mdmManager;

    ShortReportHandler(MDMManager mdmManager, NetworkOperation operation, ObservableManager manager, Looper looper){
        super(operation, manager, looper);
        this.mdmManager = mdmManager;
    }

    @Override
    public void onResponse(Response response) {
        Logger.debug(MDMManager.NAME_TAG, "OKHTTP ONRESPONSE POST SHORT REPORTS");
        try {

            int code = response.code();
            ResponseBody body = response.body() ;
            String result = body != null ? body.string() : null ;
            if(response.isSuccessful()) {
                // Same order as the policy report handler: the base success path runs first, and
                // the manager parses the reply afterwards.
                super.onSuccess(code, result);
                mdmManager.processReportResponse(result);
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
        Logger.debug(MDMManager.NAME_TAG,"OKHTTP ONFAILURE POST SHORT REPORTS");
        if(e.getMessage() != null && e.getMessage().startsWith("[pinning]")) {
            PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext()).queryAndSaveCertificates();
        }
        super.onFailure(NetworkOperation.unknownErrorCode, null) ;

    }
}

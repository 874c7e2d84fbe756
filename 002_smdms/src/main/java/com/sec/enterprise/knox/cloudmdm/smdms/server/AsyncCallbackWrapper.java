/*
 * Adapts an AsyncResponseHandler to OkHttp's Callback. Every finished call first runs
 * CloudMDMSecurity.onFinish() and then passes the same arguments to the wrapped handler, on both
 * the failure path and the response path. AsyncNetworkClient creates one wrapper for each request
 * it enqueues.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Callback;

import java.io.IOException;

public class AsyncCallbackWrapper implements Callback {

    private AsyncResponseHandler handler;
    
    public AsyncCallbackWrapper(AsyncResponseHandler handler) {
        this.handler = handler;
    }

    /* (non-Javadoc)
     * @see com.squareup.okhttp.Callback#onFailure(com.squareup.okhttp.Request, java.io.IOException)
     */
    @Override
    public void onFailure(Request request, IOException e) {
    	// onFinish runs before the handler is called, so it has already run even if the handler
    	// throws.
    	CloudMDMSecurity.onFinish();         
        handler.onFailure(request, e);
    }

    /* (non-Javadoc)
     * @see com.squareup.okhttp.Callback#onResponse(com.squareup.okhttp.Response)
     */
    @Override
    public void onResponse(Response response) {
    	CloudMDMSecurity.onFinish(); 
        handler.onResponse(response); 
    }

}

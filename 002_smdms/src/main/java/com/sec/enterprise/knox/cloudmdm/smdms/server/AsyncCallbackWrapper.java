package com.sec.enterprise.knox.cloudmdm.smdms.server;

import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.squareup.okhttp.ab;
import com.squareup.okhttp.ae;
import com.squareup.okhttp.i;

import java.io.IOException;

/**
 * Adapts the HTTP callback to an AsyncResponseHandler.
 */
public class AsyncCallbackWrapper implements i {

    private AsyncResponseHandler handler;
    
    public AsyncCallbackWrapper(AsyncResponseHandler handler) {
        this.handler = handler;
    }

    /* (non-Javadoc)
     * @see com.squareup.okhttp.i#onFailure(com.squareup.okhttp.ab, java.io.IOException)
     */
    @Override
    public void onFailure(ab request, IOException e) {
    	// onFinish runs before the handler on both paths, so it is called once per completed
    	// request whatever the outcome.
    	CloudMDMSecurity.onFinish();         
        handler.onFailure(request, e);
    }

    /* (non-Javadoc)
     * @see com.squareup.okhttp.i#onResponse(com.squareup.okhttp.ae)
     */
    @Override
    public void onResponse(ae response) {
    	CloudMDMSecurity.onFinish(); 
        handler.onResponse(response); 
    }

}

/*
 * Base for network-request callbacks. Subclasses implement OkHttp's onResponse and onFailure. The
 * int/String onSuccess and onFailure methods move a result onto the given Looper's thread before
 * reporting it to an ObservableManager. A success goes through processResponseAndNotifyObservers,
 * which converts the HTTP code with ServerUtils.toReturnCode. A failure notifies FAILURE together
 * with the HTTP code.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Callback;

import java.io.IOException;
import java.net.HttpURLConnection;

public abstract class AsyncResponseHandler implements Callback {

	static final String NAME_TAG = "[" + UserHandle.myUserId()
	+ "]UMC:AsyncResponseHandler";
    private Looper mLooper;

    public abstract void onResponse(Response response);

    public abstract void onFailure(Request request, IOException exception);
    NetworkOperation operation;

	ObservableManager manager;
	
	/**
	 * operation tags the logs and notifications, manager receives the result, and looper chooses
	 * the thread that results are delivered on.
	 */
	public AsyncResponseHandler(NetworkOperation operation, ObservableManager manager, Looper looper) {
		this.operation = operation;
		this.manager = manager;
        this.mLooper = looper;
	}
	
	/**
	 * Leaves operation, manager and looper null, while the posting methods below depend on the
	 * values the other constructor sets.
	 */
	public AsyncResponseHandler() {
		
	}

    public void onSuccess(final int httpCode, final String message) {
        new Handler(mLooper).post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(operation.toString(), "onSuccess in AsyncResponseHandler:code:msg::" + httpCode + ":" + message);
                String tMessage = message != null ? new String(message) : null; // just to make it stack local

                processResponseAndNotifyObservers(httpCode, tMessage);
            }
        });
    }

    public void onFailure(final int httpCode, final String message) {
		// onFinish runs at once on the calling thread, before the failure is posted; onSuccess
		// does not call it.
		CloudMDMSecurity.onFinish();         
        new Handler(mLooper).post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(operation.toString(), "onFailure in ResponseHandler:" + message);
                // An empty message is logged the same way as a null one.
                if (message != null && !message.equals("")) {
                    Logger.error(NAME_TAG, "Server message " + message);
                } else {
                    Logger.error(NAME_TAG, "Server did not return any response");
                }

                // Without a manager the failure is only logged.
                if (manager != null) {
                    manager.notifyObservers(operation, NetworkOperation.ReturnCode.FAILURE, httpCode);
                }
            }
        });
    }
    
	final void processResponseAndNotifyObservers(int responseCode, String response) {
		Logger.debug(operation.toString(), "processResponseAndNotifyObservers:<MESSAGE> "+ response + "</MESSAGE> " + responseCode);
		// A null body notifies only for HTTP_NO_CONTENT. A null body with any other code produces
		// no notification.
		if (response == null && responseCode == HttpURLConnection.HTTP_NO_CONTENT)
		{
				manager.notifyObservers(operation, ServerUtils.toReturnCode(responseCode), responseCode);
		}
		else if(response != null) {
            manager.notifyObservers(operation, ServerUtils.toReturnCode(responseCode), responseCode);
		}
	}

}

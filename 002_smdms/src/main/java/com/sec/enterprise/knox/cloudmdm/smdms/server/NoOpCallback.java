package com.sec.enterprise.knox.cloudmdm.smdms.server;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/** 
 * This class is for Callback of NoOp.  
 *  
 **/
class NoOpCallback implements Callback {

	/**
	 * * Constructor.
	 */
	public NoOpCallback() {
	}

	/**
	 * Ignores both outcomes; the response is closed unread.
	 */
	@Override
	public void onFailure(Request request, IOException e) {
	}

	@Override
	public void onResponse(Response response) throws IOException {
		response.body().close();
	}
}

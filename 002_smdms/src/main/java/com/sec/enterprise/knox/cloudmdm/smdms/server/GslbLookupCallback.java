package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/** 
 * This class is for Callback of the GSLB Lookup.  
 *  
 **/
class GslbLookupCallback extends AsyncResponseHandler {

	/**
	 * The gslb manager.
	 */
	final GslbManager owner;
	
	/**
	 * The context used to store lookup results.
	 */
	private final Context context;
	
	/**
	 * Creates the callback for a GSLB lookup.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	GslbLookupCallback(GslbManager owner, NetworkOperation operation, ObservableManager manager, Looper looper, Context context) {

		// In lookup, owner and manager are the same GslbManager. Results are stored through owner
		// and reported through the base class.
		super(operation, manager, looper);
		this.owner = owner;
		this.context = context;
	}

	@Override
	public void onFailure(Request request, IOException e) {
		
		// A transport failure has no body, so parseLookupErrorCode always returns -1 here and
		// unknownErrorCode is reported.
		String lookupserviceResponse = null;
		
		int errorCode = owner.parseLookupErrorCode(lookupserviceResponse);
		Logger.debug(GslbManager.NAME_TAG, "Error code "+errorCode);
		super.onFailure(NetworkOperation.unknownErrorCode, lookupserviceResponse);
	}

	@Override
	public void onResponse(Response response) {
		try {
			int httpCode = response.code();
			String lookupserviceResponse = null;

			if (response.body() != null) {
				// The body can be read only once, so the same string feeds both parsing and the
				// report.
				lookupserviceResponse = (response.body().string());
			}
			
			// On success the URL is stored before onSuccess runs, so observers already see it
			// through getStoredValue.
			if (response.isSuccessful()) {
				//Check if the service name in the response is same as the requested name
				int result = owner.parseLookupResponse(lookupserviceResponse, context);
				
				//returned value / service name is unexpected
				if (result == -1) {
					super.onFailure(httpCode, "Service name does not match");
				} else {
					super.onSuccess(httpCode, lookupserviceResponse);
				}
			} else {
				int errorCode = owner.parseLookupErrorCode(lookupserviceResponse);
				Logger.debug(GslbManager.NAME_TAG, "Error code "+errorCode);
				super.onFailure(httpCode, lookupserviceResponse);
			}
		} catch (IOException e) {
			Logger.error(GslbManager.NAME_TAG, "IOException"+e.getMessage());
			// A failure reading the body is reported with code -1 and no body.
			super.onFailure(-1, null);
		}
		

	}
}

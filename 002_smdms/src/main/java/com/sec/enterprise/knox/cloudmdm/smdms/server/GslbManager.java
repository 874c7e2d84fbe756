package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Looper;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.SystemPropertyUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.deviceinfo.DeviceInfoCollector;
import com.sec.enterprise.knox.cloudmdm.smdms.server.deviceinfo.SecureDataGenerator;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb.LookupServiceError;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb.LookupServiceResponse;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gslb.LookupServiceResponse.EndPoint;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.IOException;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves service endpoints through the GSLB lookup service. The resulting URLs are kept in
 * private shared preferences named by NAME_TAG, one key per service name.
 */
public class GslbManager extends ObservableManager {
	
	public static String NAME_TAG = "UMCJSAgent:GSLBManager";
	
	private static String gslbUrl = "";
	private static String lookupPath = "/KnoxGSLB/lookup/";
	
	private static GslbManager instance = null;
	
	private static Object mLock = new Object();
	
	private AsyncNetworkClient requester = null;
	
	/**
	 * Order matters because lookup and parseLookupResponse refer to these by index. Index 0 maps
	 * to GSLB_SEG_LOOKUP, index 1 to GSLB_UMC_LOOKUP, and indexes 2 and 3 to GSLB_PROXY_LOOKUP.
	 */
	private static String[] services = {"segd-api", "umc-cdn", "segp-api", "myknoxapi"};
	
	/**
	 * Creation is guarded by mLock, so concurrent callers still get one instance and one
	 * certificate query.
	 */
	public static GslbManager getInstance() {
		synchronized (mLock) {
			if (instance == null) {
				instance = new GslbManager();
			}
		}
		return instance;
	}
	
	private GslbManager() {
		// Runs once, when the single instance is created, so certificates are queried before any
		// lookup can be made on it.
		PinningManager pm = PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext());
		pm.queryAndSaveCertificates();
		
	}
	
	/**
	 * 
	 * Clears stored data. 
	 * 
	 * @param context The context with Shared properties.  
	 * 
	 */
	public static void clearStoredData(Context context) {
		
		//Get Shared preference data
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_TAG, Context.MODE_PRIVATE);
				
		//Get shared preference editor
		Editor prefsEditor = (sharedPreferences == null) ? null : sharedPreferences.edit();
		
		//Clear shared properties
		if (prefsEditor != null) {
			// Removes every stored service URL at once. Because commit writes synchronously,
			// getStoredValue returns null for all services right after.
			prefsEditor.clear().commit();
		}
		
	}
	
	/**
	 * 
	 * Configure the 'Requester' client.
	 * 
	 * @param context the context with properties. 
	 * 
	 */
	private void configureRequester(Context context) {
		Properties properties = ServerUtils.loadServerProperties(context);
		String countryCode = SystemPropertyUtil.getCountryCode();
		Logger.debug(NAME_TAG, "GSLB country: " + countryCode);

		// Only the country code "China", in any letter case, selects the China URLs. Every other
		// value, including null, falls to the global ones.
		if("China". equalsIgnoreCase(countryCode)) {
			if (ServerUtils.isProductShip) {
				gslbUrl = properties.getProperty("PROD_CHINA_GSLB_URL");
			} else {
				gslbUrl = properties.getProperty("DEV_CHINA_GSLB_URL");
			}
		} else {
			if (ServerUtils.isProductShip) {
				gslbUrl = properties.getProperty("PROD_GLOBAL_GSLB_URL");
			} else {
				gslbUrl = properties.getProperty("DEV_GLOBAL_GSLB_URL");
			}
		}
		Logger.debug(NAME_TAG, "GSLB_URL " + gslbUrl);
		// gslbUrl is static and a new client is built on every lookup, so the region and build
		// choice is re-read on each call. A missing property leaves gslbUrl null.
		requester = new AsyncNetworkClient(gslbUrl, context);
	}
	
	/**
	 * 
	 * Looks up the endpoint of a service at GSLB. 
	 * 
	 * @param context the context with properties.
	 * @param service the name of the service. 
	 * 
	 */
	public void lookup(Context context, String service ) {
		
		Logger.debug(NAME_TAG, "Lookup for "+ service);
		//Configure the connection
		configureRequester(context);
		
		// Any unrecognized service name falls back to GSLB_SEG_LOOKUP. service must not be null,
		// since equals is called on it.
		NetworkOperation gslbOperation = NetworkOperation.GSLB_SEG_LOOKUP;
		if (service.equals(GslbManager.services[1])) {
			gslbOperation = NetworkOperation.GSLB_UMC_LOOKUP;
		} else if (service.equals(GslbManager.services[2]) || service.equals(GslbManager.services[3])) {
			gslbOperation = NetworkOperation.GSLB_PROXY_LOOKUP;
		}
		
		// Looper.myLooper() is null on a thread that has no looper.
		Logger.debug(NAME_TAG, "Setting operation to be lookedup as: ["+gslbOperation+"]");
		//Create the gslb call back
		GslbLookupCallback gslbLookupCallback = new GslbLookupCallback(this,
				gslbOperation, this, Looper.myLooper(), context);
		
		// With ServerUtils.enabled, a bundled asset is read and logged in place of the network
		// call. Otherwise the request is posted to lookupPath plus the service name, e.g.
		// /KnoxGSLB/lookup/umc-cdn.
		if (ServerUtils.enabled) {					
			
			Logger.error(NAME_TAG, "Using MOCK DATA");
			
			LookupServiceResponse response = ServerUtils.loadJsonAsset(context, "gslbresponse.json", LookupServiceResponse.class);
			Logger.debug(NAME_TAG, "service name: "+ response.getService());
		} else {
		
			//Build the Json content
			JSONObject json = buildRequestJson(context);
			
			//Invoke the post request; without a request body the lookup fails as a transport error does
			if (json != null) {
				requester.sendPostRequest(lookupPath + service, json.toString(), gslbLookupCallback);
			} else {
				gslbLookupCallback.onFailure(NetworkOperation.unknownErrorCode, null);
			}
		}
	}
	
	/**
	 * 
	 * Builds json. 
	 * 
	 * @param context the context with properties.
	 * @return new json built, or null if building failed.  
	 * 
	 */
	public static JSONObject buildRequestJson(Context context) {
		
		DeviceInfoCollector collector = new DeviceInfoCollector(context);
		
		//Create the request data
		JSONObject dataJson = new JSONObject();
		JSONObject mainJson = new JSONObject();
		try {
			// deviceid is always written. country_iso, csc and mcc are left out when the collector
			// returns null.
			dataJson.put("deviceid", collector.getSerialNumber());
			if (collector.getCisoCode() != null) {
				dataJson.put("country_iso", collector.getCisoCode());
			}

			if (collector.getSalesCode() != null) {
				dataJson.put("csc", collector.getSalesCode());
			}

			if (collector.getSimOperator() != null) {
				dataJson.put("mcc", collector.getSimOperator());
			}
			
			SecureDataGenerator dg = new SecureDataGenerator();
			// The signature covers the exact string form of dataJson at this point, so dataJson
			// must not change after signing.
			String signature = dg.getSignatureData(dataJson.toString(), "GSLB", null, 0L);
		
			//Add the json properties to the complete json
			mainJson.put("data", dataJson);
			mainJson.put("signature", signature);
		
		} catch (JSONException je) {
			Logger.error(NAME_TAG, "compriseRedirectionRequestJSON JSONException occurred : "+Logger.getStackTraceString(je));
			// Any failure, JSON or otherwise, yields null rather than a partial object.
			mainJson = null;
		} catch (Exception ex) {
			Logger.error(NAME_TAG, "compriseRedirectionRequestJSON Exception occurred : "+Logger.getStackTraceString(ex));
			mainJson = null;
		}
		
		return mainJson;
	}
	
	/**
	 * 
	 * Parses lookup error code. 
	 * 
	 * @param inputJSON the input data.
	 * @return the error code from the input, or -1 
	 * 
	 */
	final int parseLookupErrorCode(String inputJSON) {

		try {
			// Check for null/empty content
			if (inputJSON == null || inputJSON.length() == 0) {
				Logger.debug(NAME_TAG, "lookupservice response null or empty");
				return -1;
			}
			
			Logger.debug(NAME_TAG, "Converting lookupservice error to json");
			LookupServiceError error = ServerUtils.parseJson(inputJSON, LookupServiceError.class);
			Logger.debug(NAME_TAG, "Converted error code:"+error.getError().getError_code()+":"+error.getError().getError_description());
			return error.getError().getError_code();
			
		} catch (IOException e) {
			// Input that parseJson rejects with an IOException also yields -1.
			Logger.debug(NAME_TAG, "processGslbLookupError: " + e.getMessage());
			return -1;
		}
	}
	
	/**
	 * 
	 * Parses lookup response and stores the returned https url. 
	 * 
	 * @param inputJSON the inputJSON.
	 * @param context the context for shared properties.
	 * @return 0 
	 * 
	 */
	final int parseLookupResponse(String inputJSON, Context context) {

		// Every path returns 0, including empty input, a parse failure and no usable endpoint.
		try {
			// Check for null/empty content
			if (inputJSON == null || inputJSON.length() == 0) {
				Logger.debug(NAME_TAG, "lookupservice response null or empty");
				return 0;
			}

			
			Logger.debug(NAME_TAG, "Converting lookupservice response to object");
			LookupServiceResponse response = ServerUtils.parseJson(inputJSON, LookupServiceResponse.class);
			Logger.debug(NAME_TAG, "Converted // endpoint size : "+response.getEndpoint().size()
					+":"+response.getService());
			
			//Set https url port
			for (EndPoint endPoint : response.getEndpoint()) {
				// Endpoints without a protocol are skipped. Only the first https endpoint for the
				// named service is stored, and the method returns right after.
				if (endPoint.getProtocol() == null)
					continue;
					
				String httpsUrl = new StringBuilder(endPoint.getProtocol()).append("://")
					.append(endPoint.getUrl()).append(":")
					.append(endPoint.getPort()).toString();
				Logger.debug(NAME_TAG, "Setting GSLB returned https url to : " + httpsUrl);
					
				// The key is the service name. segd-api gets /v2 appended, umc-cdn nothing,
				// segp-api /v1 and myknoxapi /proxy/myknox/umc. Any other service name stores
				// nothing.
				if (response.getService().equals(services[0])) {
					if (endPoint.getProtocol().equals("https")) {
						String seg_url = httpsUrl + "/v2";
						Logger.debug(NAME_TAG, "seg_url: "+seg_url);
						storeValue(services[0], seg_url, context);
						return 0;
					}
				} else if (response.getService().equals(services[1])) {
					if (endPoint.getProtocol().equals("https")) {
						Logger.debug(NAME_TAG, "umcUrl: "+httpsUrl);
						storeValue(services[1], httpsUrl, context);
						return 0;
					}
				} else if (response.getService().equals(services[2])) {
					if (endPoint.getProtocol().equals("https")) {
						String proxy_url = httpsUrl + "/v1";
						Logger.debug(NAME_TAG, "proxy_url: "+proxy_url);
						storeValue(services[2], proxy_url, context);
						return 0;
					}
				} else if (response.getService().equals(services[3])) {
					if (endPoint.getProtocol().equals("https")) {
						String proxy_url = httpsUrl + "/proxy/myknox/umc";
						Logger.debug(services[3], "proxy_url: "+proxy_url);
						storeValue(services[3], proxy_url, context);
						return 0;
					}
				}
				
			}	
			
		} catch (IOException e) {
			Logger.debug(NAME_TAG, "processGslbLookupResponse: " + e.getMessage());
		}
		return 0;
		
	}
	
	/**
	 * 
	 * Gets the required values using service name from the store. 
	 * 
	 * @param context the context with properties.
	 * @param service the name of the service.
	 * @return the stored value, or null if none is stored.
	 * 
	 */
	public static String getStoredValue(Context context, String service) {
		
		//Get shared preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_TAG, Context.MODE_PRIVATE);
		String val = null;
		if (sharedPreferences != null) {
			// An empty stored string is treated like no entry and returned as null.
			val = sharedPreferences.getString(service, "");
			if (val != null && val.isEmpty()) {
				val = null;
			}
		}
		
		return val;
		
	}
	
	/**
	 * 
	 * Stores the required values into the store with required values. 
	 * 
	 * @param key the key for for the data.
	 * @param serviceUrl the configured string.
	 * @param context the context with properties. 
	 * 
	 */
	public static void storeValue(String key, String serviceUrl, Context context) {
		
		//Get shared preferences
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_TAG, Context.MODE_PRIVATE);
		
		//Get shared preference editor
		Editor prefsEditor = (sharedPreferences == null) ? null : sharedPreferences.edit();
		
		//Store and commit shared preference properties
		if (prefsEditor != null) {
			// Overwrites any earlier URL under this key; commit writes synchronously before
			// returning.
			prefsEditor.putString(key, serviceUrl);
			prefsEditor.commit();
		}
		
		
	}
}

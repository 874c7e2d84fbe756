/*
 * Serves as the process-wide Application. At construction it registers a log sink and publishes
 * itself as a static singleton. In onCreate it builds the agent's modules in a fixed order
 * (security, the MyKnox flag, GCM, SPP receiver setup, push, updater, alarms, policy) and keeps
 * references for the getters. It is also the callback target for GCM and SPP registration, SPP
 * messages and JSON results. It forwards registration IDs to UMCJSAgentReceiver and each JSON
 * payload to the PushManager queue.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.core.AlarmHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.core.JsonResultCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushManager;
import com.sec.enterprise.knox.cloudmdm.smdms.gcm.GcmRegistrar;
import com.sec.enterprise.knox.cloudmdm.smdms.gcm.GcmRegistrationCallback;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.spp.SppListener;
import com.sec.enterprise.knox.cloudmdm.smdms.spp.SppMessageReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.spp.SppRegistrationManager;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AndroidLogSink;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.Date;

import org.json.JSONObject;

public class UMCJSAgentApp extends Application implements JsonResultCallback, GcmRegistrationCallback, SppListener {

	// ****************************************************************************
	// members
	// ****************************************************************************
	public static UMCJSAgentApp instance = null;
	/**
	 * Set in onCreate to true when the package name ends with "myknox"; it is false before
	 * onCreate runs.
	 */
	public static boolean isMyKnox = false;

	/**
	 * The static initializer runs before the constructor sets instance, so it cannot call
	 * getProcessSuffix; onCreate rebuilds the tag once the context is attached.
	 */
	private static String TAG = "[" + UserHandle.myUserId() + "]UMCJSAgent:UMCJSAgentApp";

	private GcmRegistrar gcmManager = null;
	private PushManager pushManager = null;
	private PolicyManager policyModule = null;
	private CloudMDMSecurity securityModule = null;
	private AgentUpdater updatorModule = null;

	// ****************************************************************************
	// application lifecycle & initialize
	// ****************************************************************************

	/**
	 * Constructor
	 *
	 */
	public UMCJSAgentApp() {
		Logger.addLogger(new AndroidLogSink("UMC-Console-Logger"));
		Logger.debug(TAG, "UMCJSAgentApp");
		// Published before onCreate so that code running during module setup, including
		// getProcessSuffix and SppMessageReceiver.addCallback below, can reach the app through
		// getInstance.
		instance = UMCJSAgentApp.this;
	}

	/**
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		TAG = "[" + UserHandle.myUserId() + "][" + getProcessSuffix() + "]UMCJSAgent:UMCJSAgentApp";
		Logger.debug(TAG, "@onCreate");

		String agentVersion = AgentUtils.getVersionName(this, getPackageName());

		Logger.debug(TAG, "@onCreate - agent version " + agentVersion);
		Logger.debug(TAG, "@onCreate - android version " + Build.VERSION.SDK_INT);
		Logger.debug(TAG, "@onCreate - initializing modules....");

		//Initialization of Security module
		Logger.debug(TAG, "@onCreate - I. initializing security module");
		securityModule = CloudMDMSecurity.getInstance(this);
		securityModule.init();

		//Setting MYKNOX flag to "true" or "false" based on package name
		Logger.debug(TAG, "@onCreate - III. initializing MYKNOX flag");
		if (getPackageName().endsWith("myknox")) {
			Logger.debug(TAG, "myKnox true");
			isMyKnox = true;
		} else {
			Logger.debug(TAG, "myKnox false");
			isMyKnox = false;
		}

		//Initialization of GCM module
		Logger.debug(TAG, "@onCreate - IV. initializing GCM module");
		this.gcmManager = new GcmRegistrar(this, this);

		//Initialization of SPP module
		Logger.debug(TAG, "@onCreate - V. initializing SPP module");
		SppRegistrationManager.updateReceiverSetting();
		// getInstance returns this same object, which the constructor stored.
		SppMessageReceiver.addCallback(UMCJSAgentApp.getInstance());

		//Initialization of PushManager module
		Logger.debug(TAG, "@onCreate - VI. initializing PushManager module");
		this.pushManager = PushManager.getInstance(this);

		//Initialization of Updator module
		Logger.debug(TAG, "@onCreate - VII. initializing Updator module");
		this.updatorModule = AgentUpdater.getInstance(this);

		//Initialization of Alarm module
		Logger.debug(TAG, "@onCreate - VIII. initializing Alarm module");
		AlarmHandler.initAlarms(instance);
		AlarmHandler.setHeartbeatListener(this);

		//Initialization of Policy module
		Logger.debug(TAG, "@onCreate - IX. initializing Policy module");
		this.policyModule = PolicyManager.getInstance(this);

		Logger.debug(TAG, "@onCreate - initializing modules.... done!");
	}

	// ****************************************************************************
	// static methods
	// ****************************************************************************

	/**
	 * Returns the last segment of the package name, with ".global" appended
	 * for global packages
	 *
	 * @return
	 */
	public static String getProcessSuffix() {
		// Requires instance to be set and its base context attached, otherwise
		// getApplicationContext fails. Classes that build a static TAG with this call must
		// therefore not load before the app is created.
		String packageName = UMCJSAgentApp.getInstance().getApplicationContext().getPackageName();
		// Takes the text after the last dot and appends ".global" when the name contains "global"
		// anywhere. So com.example.agent gives "agent", com.example.global.agent gives
		// "agent.global", and com.example.agent.global gives "global.global".
		if (packageName.contains("global")) {
			String suffix = packageName.substring(packageName.lastIndexOf(".") + 1);
			return suffix + ".global";
		} else {
			return packageName.substring(packageName.lastIndexOf(".") + 1);
		}
	}

	/**
	 * Returns the singleton AgentApp instance
	 *
	 * @return
	 */
	public static UMCJSAgentApp getInstance() {
		return UMCJSAgentApp.instance;
	}


	// ****************************************************************************
	// public methods
	// ****************************************************************************

	/**
	 * Gets GCM manager instance
	 *
	 * @return
	 */
	public GcmRegistrar getGcmManager() {
		return gcmManager;
	}


	/**
	 * Initializes SPP manager
	 *
	 */
	public void initSppManager() {
		// The manager is not stored here; this app is passed as its second constructor argument.
		new SppRegistrationManager(instance, this);
	}

	/**
	 * Gets Policy manager instance
	 *
	 * @return
	 */
	public PolicyManager getPolicyModule() {
		return policyModule;
	}

	/**
	 * Gets Security manager instance
	 *
	 * @return
	 */
	public CloudMDMSecurity getSecurityModule() {
		return securityModule;
	}

	/**
	 * Gets Push manager instance
	 *
	 * @return
	 */
	public PushManager getPushManager() {
		return pushManager;
	}

	/**
	 * Gets Agent updater instance
	 *
	 * @return
	 */
	public AgentUpdater getUpdatorModule() {
		return updatorModule;
	}

	/**
	 * Sets a string preference
	 *
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		SharedPreferences settings = getSharedPreferences("MY_KNOX_PROP", MODE_PRIVATE);
		// commit writes synchronously, so the value is persisted when this returns; getProperty
		// reads the same "MY_KNOX_PROP" file.
		settings.edit().putString(key, value).commit();
	}

	/**
	 * Gets a string preference
	 *
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		SharedPreferences settings = getSharedPreferences("MY_KNOX_PROP", MODE_PRIVATE);
		// An absent key yields an empty string rather than null.
		return settings.getString(key, "");
	}


	// ****************************************************************************
	// callbacks
	// ****************************************************************************

	/**
	 * Callback on device registered
	 *
	 */
	@Override
	public void onDeviceRegistered(String gcmid) {
		Logger.debug(TAG, "@onDeviceRegistered ->  gcmid  : " + gcmid);
		// The ID is forwarded only while UMCJSAgentReceiver is waiting for one; otherwise it is
		// just logged. onRegistrationResult applies the same rule to the SPP push ID.
		if (UMCJSAgentReceiver.waitingForPushId) {
			UMCJSAgentReceiver.onDeviceRegistered(gcmid);
		}
	}

	/**
	 * Callback on Push received
	 *
	 */
	@Override
	public void onPushReceived(JSONObject json) {
		Logger.debug(TAG, "@onPushReceived");
		// pushManager is assigned in onCreate, so a payload arriving before then would find it
		// null; onPushMessage and onJsonResult feed the same queue.
		pushManager.enqueueFromJson(json);
	}

	@Override
	public void onRegistrationResult(String pushId) {
		Logger.info(TAG, "onRegisterSamsungPush: Push Id:" + pushId);
		if (UMCJSAgentReceiver.waitingForPushId) {
			UMCJSAgentReceiver.onDeviceRegistered(pushId);
		}
	}

	@Override
	public void onPushMessage(JSONObject json) {
		Logger.debug(TAG, "~~~~~~~~ @onPushReceivedSpp SPP MESSAGE RECEIVED!! ~~~~~~~~");
		pushManager.enqueueFromJson(json);
	}

	@Override
	public void onJsonResult(JSONObject json) {
		Logger.debug(TAG, "######------>>>> >>>>> >>>>> @onAlarmPushReceived, time : " + new Date(System.currentTimeMillis()));
		Logger.debug(TAG, "######------>>>> >>>>> >>>>> @onAlarmPushReceived json : " + json);
		pushManager.enqueueFromJson(json);
	}
}

/*
 * Runs as a started service that installs or updates apps bundled with the agent. onStartCommand
 * maps two action strings to installPreloads or updatePreloads, and each of those starts a worker
 * thread. The thread fills the shared preloadApps list from the "preloadApp" meta-data XML when
 * the list is empty, installs every entry, then calls stopSelf. loadPreloadApps builds one
 * PreloadAppInfo per package element from that element's child elements.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PreloadAppService extends Service {
	private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:PreloadAppService";
	/**
	 * loadPreloadApps appends to this list and never clears it, so the worker threads load it only
	 * when it is empty; a second load would add duplicates.
	 */
	List<PreloadAppInfo> preloadApps = new ArrayList<PreloadAppInfo>();
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null) {
			String action = intent.getAction();
			Log.d(TAG, "onStartCommand, " + action);
			if (action.equals("com.sec.enterprise.knox.cloudmdm.smdms.agent.PreloadAppService.installPreload")) {
				installPreloads();
				// REDELIVER asks the system to restart the service with this intent if the process
				// dies before stopSelf, so the work is retried.
				return START_REDELIVER_INTENT;
			} else if (action.equals("com.sec.enterprise.knox.cloudmdm.smdms.agent.PreloadAppService.updatePreload")) {
				updatePreloads();
				return START_REDELIVER_INTENT;
			}
		}
		// A null intent or an unknown action leaves nothing to redo, so the service is not
		// restarted.
		return START_NOT_STICKY;
	}

	// Reads the preload app list from the "preloadApp" meta-data XML.
	final boolean loadPreloadApps(Context context) {
		// Stays true when XML parsing fails, since those exceptions are caught inside. It becomes
		// false only when something outside that inner catch throws, such as an unknown package
		// name or a missing meta-data resource leaving parser null.
		boolean result = true;

		try {
			PackageManager pm = context.getPackageManager();
			int infoFlags = PackageManager.GET_META_DATA;
			String packageName = context.getPackageName();
			ApplicationInfo appInfo = pm.getApplicationInfo(packageName, infoFlags);

			XmlResourceParser parser = appInfo.loadXmlMetaData(context.getPackageManager(), "preloadApp");
			String appName = null;
			String apkName = null;
			String appVersion = null;
			String packageNameFromConfig = null;
			String minKnoxVer = null;
			boolean allRegions = true;
			// Per-package defaults: all regions allowed and uninstall not blocked, unless the
			// matching element's text is "true" in any letter case.
			boolean blockUninstall = false;

			try {
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String tag = parser.getName();
						if (tag.equals("appName")) {
							appName = parser.nextText();
						} else if (tag.equals("apkNameInAsset")) {
							apkName = parser.nextText();
						} else if (tag.equals("versionCode")) {
							appVersion = parser.nextText();
						} else if (tag.equals("packageName")) {
							packageNameFromConfig = parser.nextText();
						} else if (tag.equals("minKnoxVer")) {
							minKnoxVer = parser.nextText();
						} else if (tag.equals("china")) {
							allRegions = parser.nextText().equalsIgnoreCase("true");
						} else if (tag.equals("blockUninstall")) {
							blockUninstall = parser.nextText().equalsIgnoreCase("true");
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						String tag = parser.getName();
						if (tag.equals("package")) {
							// A package end tag adds an entry only if appName, apkNameInAsset,
							// versionCode and packageName were all seen; minKnoxVer may stay null.
							// A package with no versionCode, for example, is logged and skipped,
							// and the fields are then reset so nothing carries into the next
							// package.
							if (appName != null && apkName != null && appVersion != null && packageNameFromConfig != null) {
								PreloadAppInfo preloadApp = new PreloadAppInfo(appName, apkName, appVersion, packageNameFromConfig, minKnoxVer, allRegions, blockUninstall);
								preloadApps.add(preloadApp);
							} else {
								Log.d(TAG, "preload app information is wrong");
							}
							appName = null;
							apkName = null;
							appVersion = null;
							packageNameFromConfig = null;
							minKnoxVer = null;
							allRegions = true;
							blockUninstall = false;
						}
					}
					eventType = parser.next();
				}
				parser.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			// Logs every entry in the list, including entries from earlier loads or from before a
			// parse error.
			if (preloadApps.size() > 0) {
				for (PreloadAppInfo preloadApp : preloadApps) {
					Log.d(TAG, "=====");
					Log.d(TAG, preloadApp.getAppName());
					Log.d(TAG, preloadApp.getApkName());
					Log.d(TAG, preloadApp.getAppVersion());
					Log.d(TAG, preloadApp.getPackageName());
					Log.d(TAG, "=====");
				}
			}
		}
		return result;
	}

	public void installPreloads() {
		// Each call starts a separate thread, and that thread, not this method, stops the service.
		new InstallPreloadThread(this).start();
	}

	public void updatePreloads() {
		new UpdatePreloadThread(this).start();
	}
}

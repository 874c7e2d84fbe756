/*
 * Describes one APK bundled in the app's assets and decides whether to install or upgrade it in
 * the first container the container manager reports. isInstalled and isUpdateAvailable query that
 * container's application policy. install runs those checks plus a minimum platform version and a
 * country rule, then copies the asset to the data directory, installs it from there and deletes
 * the copy. A missing container or a thrown exception yields false.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.Context;
import android.os.UserHandle;
import android.util.Log;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.SystemPropertyUtil;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PreloadAppInfo {

	private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:PreloadAppInfo";
	
	String appName = null;
	String apkName = null;
	String appVersion = null;
	String packageName = null;
	String minKnoxVersion = null;
	/**
	 * These defaults matter only for the private no-argument constructor; the public one sets
	 * every field.
	 */
	boolean chinaAllowed = true;
	boolean blockUninstall = false;

	private PreloadAppInfo(){
		
	}
	
	
	public PreloadAppInfo(String appName,String apkName,String version,String packageName,String minKnoxVersion,boolean chinaAllowed, boolean blockUninstall) {
		this.appName = appName;
		this.apkName = apkName;
		this.appVersion = version;
		this.packageName = packageName;
		this.minKnoxVersion = minKnoxVersion;
		this.chinaAllowed = chinaAllowed;
		this.blockUninstall = blockUninstall;
	}

	public String getAppName() {
		return appName;
	}

	public String getApkName() {
		return apkName;
	}
	
	public String getAppVersion(){
		return appVersion;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	/**
	 * Parses appVersion as an integer version code and returns true only if it is strictly higher
	 * than the code installed in the first container, e.g. 12 against 11. A non-numeric appVersion
	 * or a failing policy call is logged and gives false.
	 */
	public boolean isUpdateAvailable(Context context){
		boolean updateAvailable = false;
		
		List<Integer> containerIdList =
				KnoxContainerManager.getContainers();

		if(containerIdList == null || containerIdList.size() == 0){
			Log.d(TAG, "No container");
			return false;
		}
		int containerId = containerIdList.get(0);

		//inside the container
		try {
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

			int oldVersion = ekm.getKnoxContainerManager(context,containerId).getApplicationPolicy()
					.getApplicationVersionCode(packageName);
			int newVersion = Integer.parseInt(appVersion);
			Log.d(TAG, "appName - old version : " + oldVersion + " / newVersion : " + newVersion);
			
			if(newVersion > oldVersion) updateAvailable = true;
			
		} catch (Exception e) {
			Log.d(TAG, "exception during checking preload - " + e.toString());
			e.printStackTrace();
		}
		
		return updateAvailable;
	}
	
	/**
	 * A missing container or any exception from the policy call gives false.
	 */
	public boolean isInstalled(Context context){
		boolean isInstalled = false;
		
		List<Integer> containerIdList =
				KnoxContainerManager.getContainers();

		if(containerIdList == null || containerIdList.size() == 0){
			Log.d(TAG, "No container");
			return false;
		}
		int containerId = containerIdList.get(0);

		//inside the container
		try {
			EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			
			isInstalled = ekm.getKnoxContainerManager(context,containerId).getApplicationPolicy()
					.isApplicationInstalled(packageName);
		} catch (Exception e) {
			Log.d(TAG, "exception during checking preload - " + e.toString());
			e.printStackTrace();
		}
		
		return isInstalled;
	}
	
	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed here,
	 * so the caller owns both.
	 */
	private void extractAPK(InputStream in, OutputStream out) throws IOException{
        
        byte[] buf = new byte[1024];
        int len;
        while((len=in.read(buf))!=-1){
                out.write(buf, 0, len);
        }
	}

	/**
	 * The first differing numeric section decides; if all shared sections are equal, the longer or
	 * equal-length version passes, so "2.7.1" against "2.7" is true and "2.7" against "2.7.1" is
	 * false. A non-numeric section throws NumberFormatException, which install turns into false.
	 */
	private boolean isKnoxVersionAtLeast(String curKnoxVer, String minKnoxVer){
		Log.d(TAG, "curKnoxVer : " + curKnoxVer + " minKnoxVer : " + minKnoxVer);


		String[] curKnoxArray = curKnoxVer.trim().split("\\.");
		String[] minKnoxArray = minKnoxVer.trim().split("\\.");

		int len = (curKnoxArray.length < minKnoxArray.length ? curKnoxArray.length : minKnoxArray.length);

		int curSection;
		int minSection;
		for(int index = 0; index < len; index++){
			curSection = Integer.parseInt(curKnoxArray[index]);
			minSection = Integer.parseInt(minKnoxArray[index]);

			if(curSection > minSection){
				return true;
			}else if(curSection < minSection){
				return false;
			}else{
				// next
			}
		}

		// all section are equal
		return (curKnoxArray.length >= minKnoxArray.length) ? true : false;
	}

	public boolean install(Context context, boolean onlyUpdate) {
		// With onlyUpdate the package must already be present, and an installed package needs a
		// higher bundled version code; a fresh install with onlyUpdate false skips the update
		// check.
		boolean installed = isInstalled(context);
		
		if(onlyUpdate && !installed){
			Log.d(TAG, "update only but package is not installed");
			return false;				// onlyUpdate but no package installed
		}else if(installed && !isUpdateAvailable(context)){
			Log.d(TAG, "package is already installed, but update is not available");
			return false;
		} else if(minKnoxVersion != null){
			try{
				String curKnoxVer = EnterpriseKnoxManager.getInstance().getVersion().getInternalVersion();

				if (isKnoxVersionAtLeast(curKnoxVer, minKnoxVersion) == false){
					return false;
				}
			}catch(Exception e){
				Log.d(TAG, "error getting knox version");
				e.printStackTrace();
				return false;
			} catch (NoSuchMethodError e){
				Log.d(TAG, "error call NoSuchMethodError API");
				e.printStackTrace();
				return false;
			}
		}

		// The comparison ignores case, so any casing of "China" blocks an app whose chinaAllowed
		// is false.
		if(!chinaAllowed && "China".equalsIgnoreCase(SystemPropertyUtil.getCountryCode())){
			//not allowed chinaModel
			return false;
		}

		Log.d(TAG, "install " + appName);

		String targetPath = context.getApplicationInfo().dataDir + "/" + apkName;
		OutputStream out = null;
		File file = null;

		List<Integer> containerIdList =
				KnoxContainerManager.getContainers();

		if(containerIdList == null || containerIdList.size() == 0){
			Log.d(TAG, "No container");
			return false;
		}
		int containerId = containerIdList.get(0);

		EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		KnoxContainerManager containerManager = ekm.getKnoxContainerManager(context,containerId);

		//inside the container
		try {
			InputStream in = context.getAssets().open(apkName);
		
			out = new FileOutputStream(targetPath);

			extractAPK(in,out);
			in.close();
			
			file = new File(targetPath);
			// ownerOnly is false, so read and execute permission go to all users, not only the
			// owner.
			file.setExecutable(true,false);
			file.setReadable(true,false);
	
			containerManager.getApplicationPolicy().installApplication(targetPath,false);
			// Uninstall blocking is applied only after installApplication returns without
			// throwing.
			if(blockUninstall)
				containerManager.getApplicationPolicy().setApplicationUninstallationDisabled(packageName);
			
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Exception : " + e.toString());
			e.printStackTrace();
		} finally{
			// Runs on every exit from the try, including after a successful install, so the copied
			// APK exists only while installApplication is called.
			if(file != null){
				try{
					file.delete();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(out != null){
				try{
					out.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		// Reached only when copying or installing threw.
		return false;
	}
}

/*
 * Device admin receiver plus static helpers that turn this app's protections on and off through
 * the enterprise device manager: clear-data, uninstall and force-stop blocking for its own
 * package, download notifications, fingerprint unlock, and stopping browser and settings apps. The
 * policy helpers take a proxy admin id, where -1 selects the manager from the system service and
 * any other value builds a manager bound to that uid. Deactivation first restores clear-data and
 * uninstall, then removes the admin only outside a container (user id 100 or above). The
 * synchronous variant registers AdminContentObserver and blocks on the shared condition variable
 * until the observer sees the admin gone.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import android.app.admin.DeviceAdminReceiver;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.ContextInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.ccm.CCMProfile;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.cloudmdm.smdms.codes.UserHandleUtil;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.util.MultiUserUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UMCAdmin extends DeviceAdminReceiver {

    /**
     * Computed once when the class loads, from the current user id and process suffix;
     * AdminContentObserver logs under this tag too.
     */
    static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:UMCAdmin";
    /**
     * Shared with AdminContentObserver: the synchronous deactivation blocks on it, and the
     * observer's onChange opens it once isAdminActive reports false.
     */
    static final ConditionVariable gConditionVariable = new ConditionVariable();
    
    
    /**
     * Zero means not set; setGlobalProxyAdminUID fills it, and setCCMProfile then prefers it over
     * any uid it finds itself.
     */
    private static int globalproxyAdminUID = 0;
    
    
    /**
     * Created on the first synchronous deactivation and reused afterwards; it is registered and
     * unregistered around each call.
     */
    private static AdminContentObserver gContentObserver;
    /**
     * URI the observer is registered on, with notifications for descendant URIs enabled.
     */
    private static final Uri gUri = Uri.parse("content://com.sec.knox.provider/ADMIN_REMOVED");
    /**
     * User ids at or above this count as container users in isContainer; for example user 0 is not
     * a container, user 150 is.
     */
    private static final int MIN_PERSONA_ID = 100; 
    
    /**
     * Package names acted on by the stop and notification helpers below.
     */
    private static final String SBROWSER_PACKAGE_NAME = "com.sec.android.app.sbrowser";
    private static final String CHROME_PACKAGE_NAME = "com.android.chrome";
    private static final String DOWNLOADER_PACKAGE_NAME = "com.android.providers.downloads";
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";

    // EXTERNAL INTERFACES
    
    public static void deactivateUMCAdminIfNotRequiredSync(Context context,int proxyAdminId) {
        // The observer's callbacks are posted to the main looper, so the wait below can only end
        // if this method runs on some other thread.
        Logger.debug (TAG, "deactivateUMCAdminIfNotRequiredSync : " + Thread.currentThread().toString());

        // The observer keeps the context from the first call, and later calls reuse it.
        if (gContentObserver == null) {
            gContentObserver = new AdminContentObserver(context, new Handler(Looper.getMainLooper()));
        }
        
        // Registered before deactivating so the removal notification cannot arrive while nobody is
        // listening; true also delivers changes on child URIs of gUri.
        context.getContentResolver().registerContentObserver(gUri, true, gContentObserver);
        
        // Acts only when this app is an active admin and AdminManager reports no admins left;
        // otherwise the observer is just registered and unregistered again.
        if (isAdminActive(context) && AdminManager.getInstance().getAdminCount() == 0) {
            try {
                UMCAdmin.deactivateUMCAdmin(context,proxyAdminId);
                // block() has no timeout. It returns only after the observer opens the variable.
                // In a container the admin stays active, so there is no removal to wait for.
                if (!isContainer(context)) {
                    gConditionVariable.block();
                }
            }
            catch( Exception e ) {
                // Exceptions from deactivation are logged and swallowed; the observer is still
                // unregistered below.
                Logger.error (TAG, e.getMessage());
            }
        }
        
        // Runs on every path, so the static observer is not left attached between calls.
        context.getContentResolver().unregisterContentObserver(gContentObserver);
    }
    
    public static boolean isContainer(Context context){  
    	// The result depends only on the user id, not on the context. With MIN_PERSONA_ID at 100,
    	// user 0 gives false and user 100 gives true.
    	final int id = UserHandleUtil.myUserId();
        Logger.debug (TAG, "isContainer : " + id);    	
    	return id >= MIN_PERSONA_ID;
    }
    
    /**
     * Sets a default CCM profile and, only if that succeeds, adds this package to the exempt list;
     * it returns true only when both calls succeed. Outside a container it first applies
     * protections with the default manager (proxy id -1). Inside one it takes the uid of the first
     * profile's MDM agent package, falling back to this app's own package when that name is null.
     */
    public static boolean setCCMProfile(Context context)
    {
    	Logger.debug(TAG, "setCCMProfile");
    	int proxyadminuid = -1; 
    	boolean result = false;
     
    	if(isContainer(context) == false) 
    		UMCAdmin.activateUMCAdmin(context,proxyadminuid);
    	else{
            Set<ProfileStorage.Profile> profiles = ProfileStorage.getProfiles(context);
            // Each failure in the container path returns false before any CCM call is made.
            if(profiles == null){
            	Logger.error(TAG, "profiles is null");
            	return false;
            }
            Iterator<ProfileStorage.Profile> iterator = profiles.iterator();
            if(iterator == null){
            	Logger.error(TAG, "profiles iterator is null");
            	return false;
            }
            
            // Only the first profile the iterator yields is consulted; with several profiles,
            // which one comes first depends on the set's iteration order.
            String packageName = iterator.next().getMdmAgentPackageName();
            Logger.debug (TAG, "Admin of Container : " + packageName);
            
            ApplicationInfo appInfo = null;
            
            if(packageName != null)
                appInfo = MultiUserUtils.getAppInfoForUser(packageName, UserHandleUtil.myUserId());
            else
                appInfo = MultiUserUtils.getAppInfoForUser(context.getPackageName(), UserHandleUtil.myUserId());
            if(appInfo == null){
            	Logger.error(TAG, "appInfo is null");
            	return false;
            }
            // This uid is the proxy admin for the manager below unless globalproxyAdminUID is
            // already set.
            proxyadminuid = appInfo.uid;
            Logger.debug (TAG, "proxyAdminId : " + proxyadminuid);
    	}

    	EnterpriseKnoxManager ekm = null;
    	ClientCertificateManager ccm = null; 
    	
    	// Managers are picked by priority. Example: with globalproxyAdminUID 10123 and a container
    	// uid of 10200, 10123 wins. With the global value 0 outside a container, proxyadminuid
    	// stays -1 and getInstance() is used.
    	if( globalproxyAdminUID != 0){
    		Logger.debug (TAG, "Using globalproxyAdminUID! = " + globalproxyAdminUID);
    		ekm = EnterpriseKnoxManager.createInstance(new ContextInfo(globalproxyAdminUID, UserHandleUtil.myUserId()));
    	}
    	else if(proxyadminuid != -1){
    		ekm = EnterpriseKnoxManager.createInstance(new ContextInfo(proxyadminuid, UserHandleUtil.myUserId()));
    	}
    	else{
    		ekm = EnterpriseKnoxManager.getInstance();
    	}
    		
    	ccm = ekm.getClientCertificateManagerPolicy(context);
    	
    	boolean flag = ccm.setCCMProfile(new CCMProfile());
    	Logger.debug (TAG, "SETCCM PROFILE CALL RESULT = " + flag);

    	// If setCCMProfile fails, no exemption is attempted and result stays false.
    	if(flag) {
    		Logger.debug (TAG, "CCM-ADDING UMCJSAGENT to EXEMPTION LIST!");
    		result = ccm.addPackageToExemptList(context.getPackageName());
    		Logger.debug (TAG, "ADDED TO EXEMPT LIST CCM! - ret val = " + result);
    	}

    	return result;
    }
    
    /**
     * Stores the uid that setCCMProfile prefers. -1 means there is no proxy admin, so the uid of
     * packageName's app for the current user is used instead. If that lookup fails, the previous
     * value is kept, which is 0 (unset) if it was never assigned.
     */
    public static void setGlobalProxyAdminUID(int proxyAdminUID, String packageName){

    	if(proxyAdminUID == -1){
    		Logger.debug(TAG, "@setGlobalProxyAdminUID - proxyadmin is not present. Using mdm agent uid!");
    		ApplicationInfo appInfo = MultiUserUtils.getAppInfoForUser(packageName, UserHandleUtil.myUserId());
    		if(appInfo != null)
    			globalproxyAdminUID = appInfo.uid;
    		else{
    			Logger.debug(TAG, "mdm agent ApplicationInfo is null!");
    		}
    	}
    	else{
    		globalproxyAdminUID = proxyAdminUID;
    	}
    	Logger.debug (TAG, "@setGlobalProxyAdminUID - globalproxyAdminUID = " + globalproxyAdminUID);
    }

    /**
     * Makes this app a non-removable device admin, then blacklists its package from clear-data
     * using the default manager (-1). Returns the admin component.
     */
    public static ComponentName activateUMCAdmin(Context context, String proxyAdminPackage, byte[] proxyAdminCertificate,
            String defaultTimeZone, String[] listOfAdminPackages) {

        ComponentName cn = UMCAdmin.activateAdminSliently(context);

        // Disable "Clear application storage"
        UMCAdmin.disableClearAppData(context,-1);

        return cn;
    }

    /**
     * Applies both protections under the given proxy id, where -1 means the default manager. If
     * the clear-data step throws, the uninstall step is skipped; the exception is printed and not
     * rethrown.
     */
    public static void activateUMCAdmin(Context context, int proxyAdminId) {
    	
		Logger.debug (TAG, "@activateUMCAdmin - UMCJSAgent version only disable clearapp data and app uninstall");

    	Logger.debug (TAG, "activateUMCAdmin : " + proxyAdminId);
        Logger.debug (TAG, "activateumcadmin proxyAdminId = " + proxyAdminId); 
        try{
            // Disable "Clear application storage"
            UMCAdmin.disableClearAppData(context,proxyAdminId);
            // Disable application uninstallation
            UMCAdmin.disableAppUninstall(context,proxyAdminId);
        }catch(Exception e){
        	Logger.debug (TAG, "Exception caught @activateUMCAdmin - check License activation!!!");
        	e.printStackTrace();
        }
    }

    /**
     * Reverses activateUMCAdmin(int), then removes the device admin outside a container only;
     * inside a container the admin stays active. An exception while re-enabling clear-data skips
     * re-enabling uninstall, but the admin removal still happens.
     */
    public static void deactivateUMCAdmin(Context context, int proxyAdminId) {
    	Logger.debug (TAG, "DEactivateUMCAdmin : " + proxyAdminId);
		Logger.debug (TAG, "DEactivateUMCAdmin proxyAdminId = " + proxyAdminId);
    	try{
    		enableClearAppData(context,proxyAdminId);
    		enableAppUninstall(context,proxyAdminId);
    	}catch(Exception e){
    		Logger.error (TAG, e.getMessage());
    	}

    	boolean isCon = isContainer(context);
    	
    	if(isCon == false){
    		deactivateAdminSliently(context);
    		Logger.debug (TAG, "deactivateUMCAdmin - UMC App Admin deactivated"); 
    	}
    }

    /**
     * Uses the same admin-count check as the synchronous variant. It does not test whether the
     * admin is active, registers no observer, and returns without waiting for the removal.
     */
    public static void deactivateUMCAdminIfNotRequired(Context context, int proxyAdminId) {
        Logger.debug (TAG, "deactivateUMCAdminIfNotRequired : " + proxyAdminId);
        if( AdminManager.getInstance().getAdminCount() == 0 ) {
            try {
                UMCAdmin.deactivateUMCAdmin(context,proxyAdminId);
            }
            catch( Exception e ) {
                Logger.error (TAG, e.getMessage());
            }
        }
    }

    // INTERNAL FUNCTIONS

    // Returns:
    //  TRUE - if UMC application is device admin
    //  FALSE - otherwise
    public static boolean isAdminActive( Context context) {
        // Asks the enterprise device manager about the component for this receiver class in the
        // given context's package; the observer calls this on every change it receives.
        ComponentName name = new ComponentName( context, UMCAdmin.class );
        EnterpriseDeviceManager edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        return edm.isAdminActive(name);
    }

	// activate ComponentName
    public static ComponentName activateAdminSliently(Context context) {
        // Both branches leave the admin non-removable. Only an inactive admin is activated first,
        // so on an already active admin a second call just reapplies the flag.
        ComponentName name = new ComponentName(context, UMCAdmin.class );
        EnterpriseDeviceManager edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        if (!edm.isAdminActive(name)) {
            Logger.debug(TAG, "Admin is not yet activated. Now activating the admin and disable the deactivate button as well.");
            edm.setActiveAdmin(name, false);
            edm.setAdminRemovable(false);
        }
        else {
            Logger.debug(TAG, "Admin is already activated. Just disabling the deactivate button");
            edm.setAdminRemovable(false);
        }
        return name;
    }

    // remove ComponentName
    public static void deactivateAdminSliently(Context context) {

	// Removal is attempted only for an active admin. It is made removable first, because
	// activation set it non-removable.
	ComponentName name = new ComponentName(context, UMCAdmin.class );
        
        EnterpriseDeviceManager edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
		if(edm.isAdminActive(name)){
            // A SecurityException here is logged, and removeActiveAdmin still runs from the
            // finally block. Any other exception also reaches finally and then propagates.
            try {
            	edm.setAdminRemovable(true); 
			} catch (SecurityException e) {
				Logger.error (TAG, "SecurityException deactivateAdminSliently");
			} finally {
				 edm.removeActiveAdmin(name);
			}
        }
    }

    /**
     * Adds this app's package to the clear-data blacklist. -1 selects the manager from the
     * "enterprise_policy" system service; any other id builds a manager whose ContextInfo pairs
     * that uid with the current user. The helpers below choose their manager the same way.
     */
    private static void disableClearAppData(Context context,int proxyAdminId){
        Logger.debug (TAG,"disableClearAppData enter ");
        EnterpriseDeviceManager edm = null;
		if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
        edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        List<String> packages = new ArrayList<String>();
        packages.add(context.getPackageName());
        applicationPolicy.addPackagesToClearDataBlackList(packages);
        Logger.debug (TAG,"disableClearAppData exit ");
    }

    /**
     * Reverse of disableClearAppData: removes this package from the clear-data blacklist, with the
     * same choice of manager.
     */
    private static void enableClearAppData(Context context, int proxyAdminId) {
    	EnterpriseDeviceManager edm = null;
    	if (proxyAdminId != -1) {
    	    edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
    	}else{
    	    edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
    	}
    	ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
    	List<String> packages = new ArrayList<String>();
    	packages.add(context.getPackageName());
    	applicationPolicy.removePackagesFromClearDataBlackList(packages);
    }

    /**
     * Disables the biometric type passed as 1. Unlike the other helpers, a proxy id is paired with
     * the userId argument, not the caller's own user id. Only Error is caught and printed;
     * Exceptions from the policy call reach the caller.
     */
    public static void disableFingerPrint(Context context, int proxyAdminId, int userId) {
        Logger.debug (TAG,"disableFingerPrint enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,userId),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        PasswordPolicy passwordPolicy = edm.getPasswordPolicy();
        try {
            passwordPolicy.setBiometricAuthenticationEnabled(1, false);
        } catch (Error e) {
            e.printStackTrace();
        }
        Logger.debug (TAG,"disableFingerPrint exit ");
    }
    
    /**
     * result starts true, so the method returns true when the policy call throws an Error;
     * Exceptions propagate. Chooses its manager with userId, as disableFingerPrint does.
     */
    public static boolean isFingerPrintEnabled(Context context, int proxyAdminId, int userId){
        Logger.debug (TAG,"isFingerPrintDisabled enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,userId),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }  
        PasswordPolicy passwordPolicy = edm.getPasswordPolicy();
        boolean result = true;
        try {
            result = passwordPolicy.isBiometricAuthenticationEnabled(1);
        } catch (Error e) {
            e.printStackTrace();
        }
        Logger.debug (TAG,"isFingerPrintDisabled exit ");
        return result;
    }

    
    
    /**
     * Adds this package to the force-stop blacklist; enableAppStop removes it again.
     */
    public static void disableAppStop(Context context, int proxyAdminId){
        Logger.debug (TAG,"disableAppStop enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        List<String> packages = new ArrayList<String>();
        packages.add(context.getPackageName());
        applicationPolicy.addPackagesToForceStopBlackList(packages);
        Logger.debug (TAG,"disableAppStop exit ");
    }

    public static void enableAppStop(Context context, int proxyAdminId){
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        List<String> packages = new ArrayList<String>();
        packages.add(context.getPackageName());
        applicationPolicy.removePackagesFromForceStopBlackList(packages);
    }

    /**
     * Disables uninstall of this package; deactivateUMCAdmin reverses it through
     * enableAppUninstall.
     */
    public static void disableAppUninstall(Context context, int proxyAdminId){
        Logger.debug (TAG,"disableAppUninstall enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        applicationPolicy.setApplicationUninstallationDisabled(context.getPackageName());
        Logger.debug (TAG,"disableAppUninstall exit ");
    }

    public static void enableAppUninstall(Context context, int proxyAdminId){
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        applicationPolicy.setApplicationUninstallationEnabled(context.getPackageName());
    }

    /**
     * Sets notification mode 2 first, then blacklists the downloads provider package.
     * enableDownloadNotifications sets the same mode 2 before removing the package.
     */
    public static void disableDownloadNotifications(final Context context, int proxyAdminId) {
        Logger.debug (TAG,"disableDownloadNotifications enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        List<String> packages = new ArrayList<String>();
        packages.add(DOWNLOADER_PACKAGE_NAME);
        applicationPolicy.setApplicationNotificationMode(2);
        applicationPolicy.addPackagesToNotificationBlackList(packages);
        Logger.debug (TAG,"disableDownloadNotifications exit ");
    }

    public static void enableDownloadNotifications(Context context, int proxyAdminId) {
        Logger.debug (TAG,"enableDownloadNotifications enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        List<String> packages = new ArrayList<String>();
        packages.add(DOWNLOADER_PACKAGE_NAME);
        applicationPolicy.setApplicationNotificationMode(2);
        applicationPolicy.removePackagesFromNotificationBlackList(packages);
        Logger.debug (TAG,"enableDownloadNotifications exit ");
    }

    /**
     * Stops the two browser packages named in the constants above, Chrome first; no blacklist is
     * changed.
     */
    public static void stopBrowserApps(Context context, int proxyAdminId) {
        Logger.debug (TAG,"stopApp enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        applicationPolicy.stopApp(CHROME_PACKAGE_NAME);
        applicationPolicy.stopApp(SBROWSER_PACKAGE_NAME);
        Logger.debug (TAG,"stopApp exit ");
    }
    
    /**
     * Stops the settings package once; unlike the blacklist helpers, it changes no lasting policy.
     */
    public static void stopSettingsApp(Context context, int proxyAdminId) {
        Logger.debug (TAG,"stoptSettingsApp enter ");
        EnterpriseDeviceManager edm = null;
        if (proxyAdminId != -1) {
            edm = new EnterpriseDeviceManager(context,new ContextInfo(proxyAdminId,UserHandleUtil.myUserId()),null);
        }else{
            edm = ((EnterpriseDeviceManager)context.getSystemService("enterprise_policy"));
        }
        ApplicationPolicy applicationPolicy = edm.getApplicationPolicy();
        applicationPolicy.stopApp(SETTINGS_PACKAGE_NAME);
        Logger.debug (TAG,"stoptSettingsApp exit ");
    }
    
    // Toasts are not shown; kept as a no-op
    void showToast(Context context, CharSequence message) {
    }

    /**
     * The admin callbacks only log and call the no-op showToast, so enabling or disabling changes
     * no state here; a waiting deactivation relies on AdminContentObserver instead.
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
    	Logger.debug (TAG,"############### onEnabled ###############");
        showToast(context, "UMC Device Admin: enabled");
    }

    /**
     * Returning null gives the user no warning text when they ask to disable the admin.
     */
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
    	
        return null;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
    	Logger.debug (TAG,"############### onDisabled ###############");
        showToast(context, "UMC Device Admin: disabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        showToast(context, "UMC Device Admin: pw changed");
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        showToast(context, "UMC Device Admin: pw failed");
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        showToast(context, "UMC Device Admin: pw succeeded");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        showToast(context, "onReceive():" + intent.getAction());
    }


}

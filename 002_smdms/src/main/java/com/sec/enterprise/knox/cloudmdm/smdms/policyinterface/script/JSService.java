package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.app.Service;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Service that is kept started while at least one script has requested it.
 * The scripts that started it are tracked by key.
 */
public class JSService extends Service {
	final private static String TAG = "["+UserHandle.myUserId()+
			"]["+UMCJSAgentApp.getProcessSuffix()+
			"]UMCJSAgent:JSService";
	private static HashSet<String> listOfScriptStartingTheService = new HashSet<String>();
	
	/**
	 * The instance of the service
	 */
	public static JSService instance = null;
	
	/**
	 * This is the lock to use when accessing the HashSet in this class.
	 */
	private static Object serviceLock = new Object();

	@Override
	public void onCreate() {
		Logger.debug(TAG, "JSService oncreate()");
		// Set the instance
		instance = this;
		if ( instance == null ) {Logger.debug(TAG, "@JSService oncreate -> instance null!!");}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG, "JSService onStartCommand()");
		Logger.debug(TAG, "No Longer starting foreground service!");
		return android.app.Service.START_NOT_STICKY;
	}
	
    @Override
    public void onDestroy() {
            Logger.debug(TAG, "JSService onDestroy()");
            instance = null;
    }
    
    /**
    * This function is used to start the service. If the JSService is not running, then this
    * method will start the service.
    * @param ctx
    * @param scriptStartingTheService
    */
    public static void startService(final Context ctx, String scriptStartingTheService){
    	// Calls the function with true value for api call
    	startService(ctx, scriptStartingTheService,true);
    }
    
    /**
     * This function is used to stop the service. The given script is removed from the starter list;
     * if no starters remain, the service is stopped.
     * @param ctx
     * @param scriptStoppingTheService
     */
     public static void stopService(final Context ctx, String scriptStoppingTheService) {
    	// Calls the function with true value for api call
		stopService(ctx, scriptStoppingTheService,true);
     }
     
     
    /**
    * This function is used to start the service. If the JSService is not running, then this
    * method will start the service.
    * @param ctx
    * @param scriptStartingTheService
    * @param withAPICall
    */
    public static void startService(final Context ctx, final String scriptStartingTheService, boolean withAPICall){
    	Logger.debug(TAG, "@startService - with api call : " + withAPICall);
    	
    	
    	if ( withAPICall )  {
    		// In the MyKnox case, add this agent to the force stop blacklist
        	try {
        		EnterpriseDeviceManager edm = null;
        		Context context = ctx;
        		edm = (EnterpriseDeviceManager) context.getApplicationContext().getSystemService("enterprise_policy");
        		List list = new ArrayList();
        		ApplicationPolicy mApplPolicy = edm.getApplicationPolicy();
        		
        		String packageNameToAdd = context.getPackageName();
        		
        		if ( UMCJSAgentApp.isMyKnox ) {
        			// add this agent to blacklist
        			Logger.debug(TAG, "@startService - MYKNOX case, agent is added to forcestop blacklist");
        			Logger.debug(TAG, "@startService - This packageName will be added to force stop blacklist : " +packageNameToAdd);
        			
        			list.add(packageNameToAdd);
        			boolean addResult = mApplPolicy.addPackagesToForceStopBlackList(list);

        			Logger.debug(TAG, "@startService - Forcestop blacklist result : " +addResult);
        		}
        		
        	} catch ( Throwable e ) {
        		Logger.debug(TAG, "@startService - exception caught : "+e.getMessage());
        	}
    	}
    	
    synchronized ( serviceLock ) {   
       	// If no starters, start the service
		if ( listOfScriptStartingTheService.size() == 0 ) {
			Logger.debug(TAG, "@startService - No one has started the service, now starting service");
			Intent serviceIntent = new Intent(ctx, JSService.class);
			Logger.debug(TAG, "@startService - starting UMC JS service.....");
			
			// start the service
			ComponentName result = ctx.startService(serviceIntent);
			if ( result == null ) {Logger.debug(TAG, "@startService - start service result = NULL");}
			else {Logger.debug(TAG, "@startService - start service result not NULL");}
			
		} else {
			Logger.debug(TAG, "@startService - service has been started before. Not starting again...will just add to starterlist");
		}
		
		Logger.debug(TAG, "@startService, key : " +scriptStartingTheService);
		// Logs before adding
		logJSServiceStarters();
		
		listOfScriptStartingTheService.add(scriptStartingTheService);
		
		// Logs after adding
		logJSServiceStarters();
    	}
	}
    
    /**
     * This function is used to stop the service. The given script is removed from the starter list;
     * if no starters remain, the service is stopped.
     * @param ctx
     * @param scriptStoppingTheService
     * @param withAPICall
     */
     public static void stopService(final Context ctx, final String scriptStoppingTheService, boolean withAPICall) {
     	
     	Logger.debug(TAG, "@stopService - with api call : " + withAPICall);
     	
     	
     	if ( withAPICall ) {
     		// In the MyKnox case, remove this agent from the force stop blacklist
         	try {
         		EnterpriseDeviceManager edm = null;
         		Context context = ctx;
         		edm = (EnterpriseDeviceManager) context.getApplicationContext().getSystemService("enterprise_policy");
         		List list = new ArrayList();
         		ApplicationPolicy mApplPolicy = edm.getApplicationPolicy();
         		
         		String packageNameToAdd = context.getPackageName();
         		
         		if ( UMCJSAgentApp.isMyKnox ) {
         			// remove this agent from blacklist
         			Logger.debug(TAG, "@stopService - MYKNOX case, agent is removed from forcestop blacklist");
         			Logger.debug(TAG, "@stopService - This packageName will be removed from force stop blacklist : " +packageNameToAdd);
         			
         			list.add(packageNameToAdd);
         			boolean removeResult = mApplPolicy.removePackagesFromForceStopBlackList(list);

         			Logger.debug(TAG, "@stopService - Removal result : " +removeResult);
         		}
         		
         	} catch ( Throwable e ) {
         		Logger.debug(TAG, "@startService - exception caught : "+e.getMessage());
         	}
     	}
     	
     	Logger.debug(TAG, "@stopService, key : " +scriptStoppingTheService);
     	
     	synchronized ( serviceLock ) {
     		// Logs before trying to remove
			logJSServiceStarters();
			
			// Remove after some checking
	    	if( listOfScriptStartingTheService.contains(scriptStoppingTheService) ) {
	    		listOfScriptStartingTheService.remove(scriptStoppingTheService);
	    		// If no starters, stop the service
				if ( listOfScriptStartingTheService.size() == 0 ) {
					Intent serviceIntent = new Intent(ctx, JSService.class);
					Logger.debug(TAG, "@stopService - stopping UMC JS service.....");
					
					boolean result = ctx.stopService(serviceIntent);
					if ( result == true ) {Logger.debug(TAG, "@stopService - stop service result = true");}
					else {Logger.debug(TAG, "@stopService - stop service result = false");}
					
				} else {
					Logger.debug(TAG, "@stopService - Other script is still using the service. Not stopping the service.");
				}
	    	} else {
	    		Logger.debug(TAG, "@stopService - key " +scriptStoppingTheService+ " did not start service.");
	    	}
	    	
	    	// Logs after trying to remove
			logJSServiceStarters();
			
	    	}
     }

     public static void logJSServiceStarters() {
     	Logger.debug(TAG, "--- logJSServiceStarters ---");
     	if ( listOfScriptStartingTheService.isEmpty() == true ) {
     		Logger.debug(TAG, "logJSServiceStarters - empty list");
     	}
    	 for (String arg : listOfScriptStartingTheService)
		 {
			 Logger.debug(TAG, "starter[0] = "+arg);
		 }
     }
     
     /**
      * Get the hashset
      * @return
      */
     public static HashSet<String> getHashSet() {
    	 synchronized(serviceLock) {
    		 return listOfScriptStartingTheService;
    	 }
     }
}

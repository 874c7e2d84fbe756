/*
 * Gathers device-management actions behind one object built from a Context. It reads and changes
 * the first stored profile's polling interval and reschedules its update alarm, lists the extra
 * container applications, installs preload packages, and steers migration by reading a persisted
 * state number and broadcasting to the migration receiver. It also queues an unenrollment push,
 * broadcasts a stop-UI intent to the express package, copies a wallpaper asset to a world-readable
 * file, and removes a bridge shortcut on older SDK versions. Location lookups bind a remote
 * service on worker threads and block the caller on a ConditionVariable. The worker threads share
 * the fields bestLOC, conditionVariable and the two ServiceConnection fields with that caller.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.IAgentService;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentServiceStub;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.PreloadAppManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentReceiverAlarm;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentSelfUninstallerReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.core.AlarmHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.core.PermissionManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;
import com.sec.enterprise.knox.express.service.ExpressServiceStub;
import com.sec.enterprise.knox.express.service.IExpressService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MyKnoxUtils {
	public static final String MY_KNOX_EXPRESS_PACKAGE_NAME = "com.sec.enterprise.knox.express";
	/**
	 * The action and extra key that stopWSCreationUIofMKEF puts on its broadcast; the receiving
	 * package has to match both strings.
	 */
	public static final String STOP_UI_intentAction=   "com.sec.enterprise.knox.cloudmdm.smdms.agent.STOP_UI";
	public static final String STOP_UI_EXTRA_KEY    = "com.sec.enterprise.knox.cloudmdm.smdms.agent.STOP_UI.EXTRA_ERROR_CODE";
	public static final String UMCPackageName       = "com.sec.enterprise.knox.cloudmdm.smdms";
	
	/**
	 * The two modes accepted by getLocation2; any other mode string makes it log and return null.
	 */
	private static final String GET_LAST = "GET_LAST";
	private static final String GET_UPDATE = "GET_UPDATE";
	
	/**
	 * The log tag carries the current user id and the process suffix, so lines logged from
	 * different users or processes can be told apart.
	 */
	static final String TAG = "[" + UserHandle.myUserId() + "]"  + "[" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:MyKnoxUtils";
	
	Context mContext;
	private JSScriptEngine theEngine;

	private int temporaryCounter=0;

	private LocationListener locationListener = null;
	private LocationManager locationManager = null;
	
    ConditionVariable conditionVariable = null;
    
    /**
     * Written by a worker thread during getLocation2 and read by the calling thread after the
     * ConditionVariable opens; every lookup clears it first.
     */
    Location bestLOC = null;
    ServiceConnection UMCServiceConnection = null;
    ServiceConnection MKEFServiceConnection = null;
    
    

	public MyKnoxUtils(Context cx, JSScriptEngine eng) {
		mContext = cx;
		theEngine=eng;
		
		/**used by Location stuff*/
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The key that get and set handle through the first stored profile rather than through
	 * application properties.
	 */
	public static final String POLLING_INTERVAL = "profile.polling_interval";

	/**
	 * Only two keys are recognised: the polling interval comes back as the first profile's
	 * interval turned into a string, and the container applications key is read from the
	 * application's properties. Every other key gives null. If no profile is stored,
	 * iterator().next() throws NoSuchElementException.
	 */
	public String get(String s) {
		String theVal = null;
		
		if(s.equals(POLLING_INTERVAL)){
		    ProfileStorage.Profile profile=ProfileStorage.getProfiles(mContext).iterator().next();
		    theVal=profile.getPollingInterval()+"";
		}else if(s.equals(EXTRA_CONTAINER_APPLICATIONS)){
		    theVal=UMCJSAgentApp.getInstance().getProperty(s);
		}
		return theVal;
	}

	/**
	 * With v = "300", the first profile is replaced by a copy whose interval is 300 and stored.
	 * Its UPDATE_POLICY alarm is cancelled, then added again with 300. A non-numeric v throws
	 * NumberFormatException from Integer.parseInt before anything is stored.
	 */
	public void set(String s, String v) {
		
		if(s.equals(POLLING_INTERVAL)){
	        ProfileStorage.Profile profile=ProfileStorage.getProfiles(mContext).iterator().next();
	        profile = new ProfileStorage.Profile(profile,Integer.parseInt(v));
			ProfileStorage.storeProfile(mContext,profile);
			// The old alarm is cancelled before any new one is added, so a profile never holds two
			// heartbeat alarms. With a value of zero or below, the cancel is the only effect and
			// the heartbeat stays off.
			AlarmHandler.cancelAlarm(mContext, profile.getId(), PushStorage.PushMessage.PushMessageType.UPDATE_POLICY.toString());
			long time = Long.valueOf(v);
			if (time > 0) {
				Logger.debug(TAG, "@setting polling interval time ('hearbeat') to : " + time );

				AlarmHandler.addAlarm(mContext, time, profile.getId(), PushStorage.PushMessage.PushMessageType.UPDATE_POLICY.toString());
			} else {
				Logger.debug(TAG, "@setting polling interval time ('hearbeat') to : " + time + " --> heartbeat is stopped");
				
			}

		}else{
			Logger.debug(TAG, "@set - unsupported key.");
		}
	}

	public static final String EXTRA_CONTAINER_APPLICATIONS = "user.extra_container_applications";

	/**
	 * Splits the stored property on semicolons, one list entry per piece in order. For example
	 * "a.b;c.d" gives ["a.b", "c.d"]. The caller receives a new list each time.
	 */
	public List<String> getApplicationInstallList() {
		Logger.debug(TAG,"@getApplicationInstallList");
        
        String packageList = UMCJSAgentApp.getInstance().getProperty(EXTRA_CONTAINER_APPLICATIONS);
        String[] packages = packageList.split("[;]");
        List<String> Ret = new ArrayList<String>();
        
        for (String each : packages) {
                Logger.debug(TAG,"each : "+each);
                
                Ret.add(each);
        }
        return Ret;
	}
	
	/**
	 * Does the same as the no-argument overload; atHeartbeat is not read.
	 */
	public void InstallAdditionalPackage(boolean atHeartbeat){
        PreloadAppManager am = new PreloadAppManager();
        am.installPreload(mContext);
	} 
	
	
	public void InstallAdditionalPackage(){
        PreloadAppManager am = new PreloadAppManager();
        am.installPreload(mContext);
	} 
	
	
	/**
	 * Static, so it can be called with any Context and needs no instance. It upgrades the
	 * preloads, while the instance methods above install them.
	 */
	public static void InstallUpdatedPackage(Context context){
		
        PreloadAppManager am = new PreloadAppManager();
        am.upgradePreload(context);
        
	} 
	
	
	/**
	 * Returns true when a migration broadcast was sent and false when the persisted state says
	 * migration already completed. The fallback of -5 is not STATE_OFF, so a device with no stored
	 * state starts a migration.
	 */
	public boolean startMigration(){
		Logger.debug(TAG,"@startMigration");
		
    	boolean megaContainerProbably = false;
    	
    	int lastStateBeforeReboot = MigrationEngine.readStateNumberFromPersistent(mContext,-5);
		Logger.debug(TAG,"@startMigration - lastStateBeforeReboot = "+lastStateBeforeReboot);
    	if (lastStateBeforeReboot == MigrationEngine.STATE_OFF) {
    		Logger.debug(TAG,"@startMigration - migration had completed !");
    		megaContainerProbably = false;
    	} else {
    		// The receiver is enabled before the explicit broadcast that is aimed at its class.
    		MigrationReceiver.enableMigrationReceiver(mContext);
            Intent migrationIntent = new Intent(UMCJSAgentApp.getInstance().getApplicationContext(),
                MigrationReceiver.class);
            
            migrationIntent.setAction("DO_MIGRATION_NOW");
            UMCJSAgentApp.getInstance().getApplicationContext().sendBroadcast(migrationIntent);      	

    		Logger.debug(TAG,"@startMigration - broadcasted!");
    		
    		megaContainerProbably = true;
    	}	
        
		return megaContainerProbably;
	}

	/**
	 * Passes the status reported by the migration tool to a fresh MigrationEngine, which finalizes
	 * the migration with that code.
	 */
	public void migrationReportReceived(int statusCode){
		
		Logger.debug(TAG,"@migrationReportReceived - code : "+statusCode);
		
        MigrationEngine engine = new MigrationEngine(mContext);
        engine.finalizeMigration(statusCode);
        
	}	
	
	/**
	 * Unlike startMigration, this read falls back to STATE_OFF, so a device with no stored state
	 * counts as not migrating. Any other stored value, failure states included, counts as in
	 * progress.
	 */
	public boolean migrationIsInProgress(){
		boolean result = true;

		int lastStateBeforeReboot = MigrationEngine.readStateNumberFromPersistent(mContext,MigrationEngine.STATE_OFF);
		Logger.debug(TAG,"@migrationIsInProgress - lastStateBeforeReboot = "+lastStateBeforeReboot);
    	if (lastStateBeforeReboot == MigrationEngine.STATE_OFF) {
    		result = false;
    	} else {
    		Logger.debug(TAG,"@migrationIsInProgress - migration has been started ==> is in progress");
    		result = true;
    	}	
		
		return result;
	}
	
	
	/**
	 * Turns the persisted state number into a label with its number in brackets, for logging or
	 * display. The -5 fallback and any value outside the listed states give "[-5]No migration".
	 */
	public String getDeviceMigrationState(){
		String result = "UNKNOWN";
    	int lastStateBeforeReboot = MigrationEngine.readStateNumberFromPersistent(mContext,-5);
		Logger.debug(TAG,"@getDeviceMigrationState = "+lastStateBeforeReboot);
		
		
		
		 switch(lastStateBeforeReboot){
		 
		 case MigrationEngine.STATE_OFF:
			 result = "[0]STATE_OFF" ;
			 break ;
        case MigrationEngine.STATE_TRIGGERED:
        	result = "[1]STATE_TRIGGERED" ;
		 break ;
        case MigrationEngine.STATE_INITIALIZED_MIGRATION:
        	result =  "[2]STATE_INITIALIZED_MIGRATION" ;
		 break ;
        case MigrationEngine.STATE_MIGRATION_TOOL_READY_FOR_LAUNCH:
        	result =  "[3]STATE_MIGRATION_TOOL_READY_FOR_LAUNCH"; 
		 break ;
        case MigrationEngine.STATE_CONTAINER_MIGRATED:
        	result =  "[4]STATE_CONTAINER_MIGRATED" ; 
		 break ;               
        case MigrationEngine.STATE_MIGRATION_SUCCESS:
        	result =  "[5]STATE_MIGRATION_SUCCESS"; 
		 break ;
        case MigrationEngine.STATE_MIGRATION_FAILURE:
        	result =  "[6]STATE_MIGRATION_FAILURE"; 
		 break ;       
        default: 
        	result = "[-5]No migration";
        
    }
		 
		 Logger.debug(TAG,"@getDeviceMigrationState, state in string = "+result);
		 
		return result;	
	}	
	
	
	/**
	 * Copies the bundled asset over the same file in the app's files directory on every call and
	 * returns its absolute path. If opening the asset or the output file throws, it returns null.
	 */
	public String getContainerWallpaperPath(){
	    	        	    	
	    	String pathWallpaper = mContext.getFilesDir().getAbsolutePath()+"/myknoxcontainerwallpaper.png";
	    	
	    	try{            
    			Logger.debug(TAG,"@getContainerWallpaperPath - now using assets approach!");
 

    			InputStream fromStream = mContext.getAssets().open("pb_background.png");

    			OutputStream toFileStream = new FileOutputStream(pathWallpaper);
    			
    			// extractAPK catches its own errors, so a copy that fails partway still lets this
    			// method return the path.
    			extractAPK(fromStream, toFileStream);
    			File file = new File(pathWallpaper);
    			// Passing false as ownerOnly makes the file readable by all users, not only by
    			// this app's uid.
    			file.setReadable(true, false);   

    			Logger.debug(TAG,"@getContainerWallpaperPath - now using assets approach! - DONEEE");
	    	}catch(Exception e){
	    		Logger.debug(TAG,"@getContainerWallpaperPath - exception thrown");
	    		
	    		e.printStackTrace();
	    		pathWallpaper = null;
	    	}
		
		return pathWallpaper;
	}	
	
	/**
	 * Copies in 1024-byte chunks until read returns -1. It then closes both streams, and only on
	 * that normal path. Any Throwable is logged and not rethrown.
	 */
	private static void extractAPK(InputStream from, OutputStream to) {
		Logger.debug(TAG,"@extractAPK");
			
			try {
				byte[] buf = new byte[1024];
				
				while (true){
					int len = from.read(buf);
					if (len != -1) {
						to.write(buf, 0, len);
					} else {
						break;
					}
				}
				from.close();
				to.close();
				
			} catch (Throwable e) {
				Logger.debug(TAG,"@extractAPK - exception caught");
				
				e.printStackTrace();
			} 
	
			Logger.debug(TAG,"@extractAPK - done");
	}	
	
	/**
	 * Sends the stop broadcast with error code 0.
	 */
	public void stopWorkSpaceCreationUI(){	
		stopWSCreationUIofMKEF(0);
	}		

	

	/**
	 * When running as MyKnox, the express UI is told to stop first. Unenrollment is then queued
	 * through the push manager as an UNENROLL message whose source is the first profile's id, so
	 * it runs through the same path as a received push. Failures, including a missing profile, are
	 * only logged.
	 */
	public void triggerUnenrollment(){
		
		try{
			Logger.debug(TAG,"@triggerUnenrollment");
		
			if(UMCJSAgentApp.isMyKnox) stopWSCreationUIofMKEF(0);
			ProfileStorage.Profile currentProfile=ProfileStorage.getProfiles(mContext).iterator().next();
					
	        JSONObject json = new JSONObject();
	        json.put("message", PushStorage.PushMessage.PushMessageType.UNENROLL.toString());
	        json.put("sourceId", currentProfile.getId());
		  	   	
	        UMCJSAgentApp.getInstance().getPushManager().enqueueFromJson(json);
        
		}catch(Exception e){
			Logger.debug(TAG,"@triggerUnenrollment - exception caught!");
			
			e.printStackTrace();
		}
		
	}

	
	
	/**
	 * errorCode goes to the receiver as the STOP_UI_EXTRA_KEY extra. stopWorkSpaceCreationUI passes 0.
	 */
	public static void stopWSCreationUIofMKEF(int errorCode){
		
		// The agent alarm is stopped before the UI is told to close.
		UMCJSAgentReceiverAlarm.stop();
		
		Logger.debug(TAG,"@stopWSCreationUIofMKEF - broadcasting STOP UI intent to MKEF - code : "+errorCode);

		// The target package comes from the self-uninstaller receiver's constant, not from this
		// class's MY_KNOX_EXPRESS_PACKAGE_NAME.
		String UIpkg = UMCJSAgentSelfUninstallerReceiver.MY_KNOX_EXPRESS_PACKAGE_NAME;
		Intent i = new Intent(STOP_UI_intentAction);			
		i.setPackage(UIpkg);
		i.putExtra(STOP_UI_EXTRA_KEY, errorCode);
	    // Without this flag Android leaves out packages in the stopped state, and the express app
	    // would miss the broadcast until it had been launched.
	    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		UMCJSAgentApp.getInstance().getApplicationContext().sendBroadcast(i);					

		
		Logger.debug(TAG,"@stopWSCreationUIofMKEF - broadcasted !");
	
	
	}


	/** returns null when
	 * 1) the mode is unknown
	 * 2) GET_LAST is asked and the express package has no fine location permission
	 * 3) an exception is thrown
	 * 
	 * binds to the express service (or to the agent service as fallback),
	 * waits for its location and returns it.
	  *@param mode GET_LAST or GET_UPDATE 
	*/
	private Location getLocation2(final String mode) {
		Logger.debug(TAG, "@getLocation2 - MODE : "+mode);

	    if(mode.equals(GET_LAST)||mode.equals(GET_UPDATE)){

		    /** check permission first ..  */
			EnterpriseDeviceManager edmSystemService = (EnterpriseDeviceManager) mContext.getSystemService("enterprise_policy"); 
			// The granted-permission list for the express package is read once. The same list
			// later decides whether to force-grant, and then whether to revoke.
			List<String> grantedLocationPermission = edmSystemService.getApplicationPermissionControlPolicy().getApplicationGrantedPermissions(UMCJSAgentSelfUninstallerReceiver.MY_KNOX_EXPRESS_PACKAGE_NAME);
			// GET_UPDATE does not return here even without fine location; on Android M and later
			// it goes on to force-grant the permission.
			if(mode.equals(GET_LAST)&&!grantedLocationPermission.contains("android.permission.ACCESS_FINE_LOCATION")){
			    Logger.debug(TAG, "@getLocation2, don't have location permission");
			    return null;  
			}
		    	
	    	try{
		    	AgentUtils.logThreadInfo(TAG);
	    		
			    	
	    		// Cleared so that a failed remote call returns null instead of the location from
	    		// an earlier lookup.
	    		bestLOC = null;
		    	/** bind to service on a worker thread */


		    	Thread t = new Thread("UMCJSAGENT: GETLOCATION WITH UMC SERVICE") {
				
					@Override
					public void run() {

						Logger.debug(TAG, "@getLocation2 - bind to MKEF");
						Intent intent = new Intent( "com.sec.enterprise.knox.express.intent.action.MY_KNOX_MANAGER_SERVICE");          		
						intent.setPackage(UMCJSAgentSelfUninstallerReceiver.MY_KNOX_EXPRESS_PACKAGE_NAME);
						
						MKEFServiceConnection = new ServiceConnection() {	            	                        
			            	IExpressService MKEF=null;
							@Override
						    public void onServiceConnected(ComponentName cn, IBinder binder){
								Logger.debug(TAG, "@onServiceConnected - getLocation2");
								AgentUtils.logThreadInfo(TAG);

								// ServiceConnection callbacks run on the main thread, so the
								// blocking remote call runs on a separate thread. That thread
								// opens the variable once the call returns or fails.
								new Thread("OnServiceConnectedThread") {
						            public void run() {

						            	MKEF=ExpressServiceStub.asInterface(binder);		            	            
								    	try {
								    		Logger.debug(TAG, "@getLocation2 - calling MKEF.getLoc !");								    		
								    		bestLOC = MKEF.getLocation(mode);
										} catch (RemoteException e) {
											Logger.debug(TAG, "@getLocation2 - CAUGHT RemoteException!!!!! ");
											e.printStackTrace();
										}		
								    	//unbinding is done on main thread
								    	conditionVariable.open();
						            	
						            }
					            }.start();		
						    }
						    @Override
						    public void onServiceDisconnected(ComponentName cn){
						    	Logger.debug(TAG, "@onServiceDisconnected - getLocation2");
						    	AgentUtils.logThreadInfo(TAG);
						    	// Opening here as well releases the caller if the service dies
						    	// before a result arrives; bestLOC then stays null.
						    	conditionVariable.open();
						    }
							
						};	


						// Only from Android M, where runtime permissions exist, is the coarse and
						// fine pair forced on for the express package. A failure is logged and
						// binding still goes ahead.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
							if(!grantedLocationPermission.contains("android.permission.ACCESS_FINE_LOCATION")){
								/** give permission */
								Logger.debug(TAG, "@getLocation2 - force location permissions");
								List<String> p = new ArrayList<String>();
								p.add("android.permission.ACCESS_COARSE_LOCATION");
								p.add("android.permission.ACCESS_FINE_LOCATION");
												try {
													PermissionManager.forceAllowRuntimePermission(mContext, MY_KNOX_EXPRESS_PACKAGE_NAME, p);
												} catch (Throwable t) {
													Logger.debug(TAG, "@getLocation2 - set dang perm exception : " + t.getMessage());
													t.printStackTrace();
												}  
							}
						}
							                        	 
						// BIND_AUTO_CREATE starts the service if it is not running. Only when
						// bindService returns false is the agent service in this app's own package
						// tried.
						if (!mContext.getApplicationContext().bindService(intent, MKEFServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT)
							) {
							Logger.debug(TAG, "@getLocation2 - bind to MKEF failed. Second attempt : bind to UMC");

							Intent umcIntent = new Intent("com.sec.enterprise.knox.cloudmdm.smdms.intent.action.AGENT_SERVICE");          		
							umcIntent.setPackage(UMCPackageName);
							
							UMCServiceConnection = new ServiceConnection() {	            	                        
								IAgentService agentService = null;
								@Override
							    public void onServiceConnected(ComponentName cn, IBinder binder){
									Logger.debug(TAG, "@onServiceConnected - getLocation2");
									AgentUtils.logThreadInfo(TAG);

									new Thread("OnServiceConnectedThread") {
							            public void run() {

							            	agentService = AgentServiceStub.asInterface(binder);		            	            
									    	try {
									    		Logger.debug(TAG, "@getLocation2 - calling agentService.getLoc !");								    		
									    		// The agent service is asked for its last known
									    		// location with the same mode string.
									    		bestLOC = agentService.getLastKnownLocation(mode);
											} catch (RemoteException e) {
												Logger.debug(TAG, "@getLocation2 - CAUGHT RemoteException!!!!! ");
												e.printStackTrace();
											}		
									    	//unbinding is done on main thread
									    	conditionVariable.open();
							            	
							            }
						            }.start();		
							    }
							    @Override
							    public void onServiceDisconnected(ComponentName cn){
							    	Logger.debug(TAG, "@onServiceDisconnected - getLocation2");
							    	AgentUtils.logThreadInfo(TAG);
							    	conditionVariable.open();
							    }
								
							};	

				        
								boolean result = mContext.getApplicationContext().bindService(umcIntent, UMCServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
								Logger.debug(TAG, "@getLocation2 - bind to UMC result = "+result);
								if (!result) {
									// Neither service is bound, so no callback will open the variable.
									conditionVariable.open();
								}
			        		}
	  
					}//run		
				};
		        // Created before the worker thread starts, because every callback path calls
		        // open() on it and would otherwise find a null or a variable left from an earlier
		        // call.
		        conditionVariable=new ConditionVariable(false);
				t.start();
				
						    	
		    	/** block ..  */
		        // block() without a timeout waits until a connection callback opens the variable.
		        // That happens after the remote call returns or fails, or when the service
		        // disconnects.
		        conditionVariable.block();
		        
				// Unbinding is done on the calling thread after the result is in.
				if(MKEFServiceConnection!=null){
					Logger.debug(TAG, "@getLocation2 - Unbinding mkef service connection");
	
		        	mContext.getApplicationContext().unbindService(MKEFServiceConnection);    
				}
		        
				if(UMCServiceConnection!=null){
					Logger.debug(TAG, "@getLocation2 - Unbinding umc service connection");
	
		        	mContext.getApplicationContext().unbindService(UMCServiceConnection);    
		        	// Reset so that a later lookup, whose MKEF bind succeeds, does not unbind this
		        	// connection a second time.
		        	UMCServiceConnection = null;
				}
		        
		        // Coarse and fine location are denied and revoked together, matching the pair
		        // granted above, only when they were granted here and fine location shows in the
		        // express package's runtime list. The loop stops after the first match.
		        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !grantedLocationPermission.contains("android.permission.ACCESS_FINE_LOCATION")){
			        // The current runtime list is read again to confirm that the grant made above
			        // took effect before it is undone.
			        List<String> currentGrantedPermissions=PermissionManager.getRuntimePermissionList(mContext, MY_KNOX_EXPRESS_PACKAGE_NAME);
			        if(currentGrantedPermissions!=null&&currentGrantedPermissions.size()>0){		        	
			        	for(String permission:currentGrantedPermissions){
			        		if(permission.equals("android.permission.ACCESS_FINE_LOCATION")){
			        			Logger.debug(TAG, "@getLocation2 - revoke dang permissions");
			        			List<String> p = new ArrayList<String>();
								p.add("android.permission.ACCESS_COARSE_LOCATION");
								p.add("android.permission.ACCESS_FINE_LOCATION");
								try {
									PermissionManager.denyForceAllowRuntimePermission(mContext, MY_KNOX_EXPRESS_PACKAGE_NAME, p);
									PermissionManager.revokeForceAllowRuntimePermission(mContext, MY_KNOX_EXPRESS_PACKAGE_NAME, p);
								} catch (Throwable error) {
									Logger.debug(TAG, "@getLocation2 - revoke dang perm exception : " + error.getMessage());
									error.printStackTrace();
								}  
								break;
			        		}
			        	}
			        }
		                        }
	
		        // bestLOC may still be null here if the remote call failed or the service
		        // disconnected first.
		        Logger.debug(TAG, "@getLocation2 - RETURNING BEST LOC ");

		        return bestLOC;
	    	} catch (Exception e) {
	    		Logger.debug(TAG, "Exception caught @getLocation2");
	    		e.printStackTrace();
	    	}
	    } else {
	    	Logger.debug(TAG, "@getLocation2 - unknown mode");
	    }
		
		return null; 
	}
	
	
	/**
	 * Uses GET_LAST, so it needs the express package to already hold fine location and never
	 * force-grants it.
	 */
	public Location	getLocation() {
		return getLocation2(GET_LAST);
	}
	
	/**
	 * The mode is passed on as given; only GET_LAST and GET_UPDATE produce a lookup.
	 */
	public Location getLocation(String mode) {
		return getLocation2(mode);
	}

	
	static final String KNOX_BRIDGE_PKG = "com.sec.knox.bridge";
	/**
	 * Joined with the package name, this gives the component
	 * com.sec.knox.bridge.activity.SwitchB2BActivity that the shortcut points to.
	 */
	static final String KNOX_BRIDGE_ACTVITIY = "activity.SwitchB2BActivity";
		
	/**
	 * Only on Knox SDK versions 2.0 to 2.3 does it ask the launcher to uninstall the shortcut
	 * named "KNOX" whose intent opens the bridge activity. Other versions only log. Any exception,
	 * such as from getting the manager instance, is printed and not rethrown.
	 */
	public static void removeKnoxBridgeShortcut(){
		try {   
			EnterpriseKnoxManager e = EnterpriseKnoxManager.getInstance();
			switch (e.getVersion()) {
			case KNOX_ENTERPRISE_SDK_VERSION_2_0:
			case KNOX_ENTERPRISE_SDK_VERSION_2_1:
			case KNOX_ENTERPRISE_SDK_VERSION_2_2:
			case KNOX_ENTERPRISE_SDK_VERSION_2_3:
				Logger.debug(TAG, "@removeKnoxBridgeShortcut");
				
				Intent shortcutUnInstaller = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
				shortcutUnInstaller.putExtra(Intent.EXTRA_SHORTCUT_NAME, "KNOX");
				// The launcher matches the shortcut by name and by intent, so the component here
				// must be the same as the one the shortcut was created with.
				ComponentName cn = new ComponentName(KNOX_BRIDGE_PKG, KNOX_BRIDGE_PKG + "." + KNOX_BRIDGE_ACTVITIY);
				shortcutUnInstaller.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(cn));
				UMCJSAgentApp.getInstance().getApplicationContext().sendBroadcast(shortcutUnInstaller);						   
			  break;
			default:
				Logger.debug(TAG, "@removeKnoxBridgeShortcut - Nothing to do");
				
			}}catch(Exception e2){
				e2.printStackTrace();
			}
	}

	
}

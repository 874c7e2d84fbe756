/*
 * Registers this app with the SPP push client and passes the outcome to an SppListener. The
 * constructor works in a fixed order. It registers the registration receiver, broadcasts an
 * SPP_REQUEST registration intent, registers an SppMessageReceiver, then calls registerApp and
 * startPushService. startPushService starts and binds the push client service, and the connection
 * callback stores the binder in the static remoteService. registerApp, getRegId, isPushAvailable
 * and onPause all test remoteService before using it. Registration results arrive later by
 * broadcast and go to the listener, with an empty string standing for failure.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.spp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class SppRegistrationManager {
	
	/**
	 * Built once at class load from the user id and the process suffix, so every instance logs
	 * with the same prefix.
	 */
	static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]" + "UMCJSAgent:SppInterface";
    /**
     * Static, so all instances share one binding. It is set only by onServiceConnected, cleared
     * only by onServiceDisconnected, and stays null until the asynchronous bind completes.
     */
    static com.sec.a.a.a remoteService = null;
    private Context mContext = null;
    /**
     * Its callbacks arrive asynchronously after bindService, so remoteService can still be null
     * right after startPushService returns.
     */
    private ServiceConnection pushConnection = new ServiceConnection(){
    	
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.info(TAG, "[ServiceConnection]onServiceConnected");
            // The null check that follows only logs, so every caller must still test remoteService
            // before use.
            remoteService = com.sec.a.a.b.e(service);
                
            if(remoteService != null){
                Logger.info(TAG, "[ServiceConnection]ServiceConnection-mService is not null");
            }else{
                Logger.info(TAG, "[ServiceConnection]ServiceConnection-mService is null");
            }
        }
                
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info(TAG, "[ServiceConnection]onServiceDisconnected");
            remoteService = null;
        }
    };
    
    /**
     * Read by the registration receiver, which passes either a registration id or an empty string
     * for failure.
     */
    SppListener listener;
    
    /**
     * Created and registered by setRegistrationReceiver, which the constructor calls before it
     * sends any request.
     */
    public BroadcastReceiver registrationReceiver = null;
    
    /**
     * Registered twice in the constructor, once per IntentFilter, so it receives package-added
     * broadcasts as well as the app-id and ack actions.
     */
    private SppMessageReceiver messageReceiver;

	public SppRegistrationManager(Context context, SppListener listener){
		mContext = context;
        this.listener = listener;
        
        // Registering the receiver before the request broadcast below ensures that a reply to that
        // request finds a listener.
        setRegistrationReceiver();
        
        // reqType 1 plus the app id, with the package name as userdata, forms the registration
        // request. FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the push client even
        // when its package is in the stopped state.
        Intent spp_register_intent = new Intent("com.sec.spp.action.SPP_REQUEST");
        spp_register_intent.putExtra("reqType", 1);
        spp_register_intent.putExtra("appId", "YOUR_SPP_APP_ID");
        spp_register_intent.putExtra("userdata", context.getPackageName());
        spp_register_intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        mContext.sendBroadcast(spp_register_intent);        
        
        // If no earlier instance has bound the service, remoteService is still null here, because
        // binding starts only later in startPushService, so this logs false.
        Logger.info(TAG, "Registered the SPP Receiver isPushAvailable?:"+isPushAvailable());

		messageReceiver = new SppMessageReceiver(listener);
        
        // Package-added broadcasts match only with the package data scheme, so they need their own
        // filter. The message actions below match by action alone.
        IntentFilter intentFilterPackage = new IntentFilter();
        intentFilterPackage.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilterPackage.addDataScheme("package");
        mContext.registerReceiver(messageReceiver, intentFilterPackage);

        IntentFilter intentFilterMessage = new IntentFilter();
        intentFilterMessage.addAction("YOUR_SPP_APP_ID");
        intentFilterMessage.addAction("com.sec.spp.NotificationAckResultAction");
        mContext.registerReceiver(messageReceiver, intentFilterMessage);

		// These calls reach the service only if an earlier bind already set remoteService;
		// otherwise they just log that it is null.
		registerApp("YOUR_SPP_APP_ID", mContext.getPackageName());
		startPushService();
		
	    Logger.info(TAG, "SPP regID:" + getRegId("YOUR_SPP_APP_ID"));
        
	}

    /**
     * Turns the manifest-declared SppMessageReceiver component on or off for the package. This is
     * separate from the runtime registration done in the constructor. DONT_KILL_APP keeps the
     * running process alive across the change.
     */
    public static void updateReceiverSetting(){
    	Logger.debug(TAG,"@setReceiverSetting");
    	Context context = UMCJSAgentApp.getInstance().getApplicationContext();
    	
        if(UMCJSAgentApp.isMyKnox == true){
            // MyKnox case; enable messageReceiver
        	Logger.debug(TAG,"@setReceiverSetting - myknox case - receiver on");
            
            ComponentName component = new ComponentName(context, SppMessageReceiver.class);        	
            context.getPackageManager().setComponentEnabledSetting(component, 
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }else{
            // UMC case; reset messageReceiver to its default (off) state
        	Logger.debug(TAG,"@setReceiverSetting - myknox case - receiver off (default)");
            
            ComponentName component = new ComponentName(context, SppMessageReceiver.class);            
            // COMPONENT_ENABLED_STATE_DEFAULT restores whatever enabled state the manifest
            // declares.
            context.getPackageManager().setComponentEnabledSetting(component, 
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                    PackageManager.DONT_KILL_APP);
        }        
    }

	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.info(TAG, "finalize() failed - " + e.toString());
		}
		onPause();
	}

   ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   /// SPP functions (startPushService, onPause, etc)
   //
   //
   
    public void startPushService(){
        Logger.info(TAG, "setUpSpp");
        Context context = mContext;
        Intent intent = new Intent();
        intent.setAction( "com.sec.spp.push.PUSH_CLIENT_SERVICE_ACTION" );
        intent.setPackage( "com.sec.spp.push" );
        
        // startService returns null when no matching service exists, so binding is attempted only
        // for a service that was found. bResult reports only whether the bind request was
        // accepted.
        if( context.startService(intent) != null ){
            boolean bResult = context.bindService(intent, pushConnection, Context.BIND_AUTO_CREATE);
            Logger.info(TAG, "bindService(mPushClientConnection) requested. bResult="+bResult);
        }else{
        	Logger.error(TAG, "Component name com.sec.spp.push.PUSH_CLIENT_SERVICE_ACTION was not found");
        }
    }
    
    /**
     * Unbinds only after onServiceConnected has stored a binder; before that there is nothing to
     * release.
     */
    public void onPause(){
        Logger.info(TAG, "onPause");
        Context context = mContext;
        
        if(remoteService != null){
            context.unbindService(pushConnection);
            Logger.info(TAG, "unbindService(mPushClientConnection) requested.");
        }
    }
        
    /**
     * Sends appId with this context's package name as userdata, the same userdata the
     * constructor's broadcast carries. A RemoteException is logged and swallowed.
     */
    public void registerApp(String appId, String packageName){
        Logger.info(TAG, "registration()");
        Context context = mContext;
        
        if(remoteService != null){
            try{
                String userdata = context.getPackageName();
                remoteService.o(appId, userdata);
                Logger.info(TAG, "mService.registration("+appId+") requested");
            }catch(RemoteException re){
                re.printStackTrace();
                Logger.info(TAG, "mService.registration() failed - "+re.toString());
            }
        }else{
            Logger.info(TAG, "mService is null");
        }
    }
        
    /**
     * Returns the service's answer for appId, or null when unbound or when the remote call throws.
     * The receiver depends on that null to fall back to the broadcast id.
     */
    public String getRegId(String appId){
        Logger.info(TAG, "getRegId()");
        String regId = null;
        
        if(remoteService != null){
            try{
                regId = remoteService.T(appId);
                
                Logger.info(TAG, "mService.getRegId("+appId+") requested. regid : "+regId);
            }catch(RemoteException re){
                re.printStackTrace();
                Logger.info(TAG, "mService.getRegId() failed - "+re.toString());
            }
        }else{
            Logger.info(TAG, "mService is null");
        }
        
        return regId;
    }
    
    /**
     * Returns false when push is reported unavailable and also when the service is unbound or the
     * call fails, so callers cannot tell these cases apart.
     */
    public boolean isPushAvailable(){
        Logger.info(TAG, "isPushAvailable()");
        boolean bPushAvailable = false;
        
        if(remoteService != null){
            try{
                bPushAvailable = remoteService.bP();
                Logger.info(TAG, "mService.isPushAvailable() requested. bPushAvailable : "+bPushAvailable);
            }catch(RemoteException re){
                re.printStackTrace();
                Logger.info(TAG, "mService.isPushAvailable() failed - "+re.toString());
            }
        }else{
            Logger.info(TAG, "mService is null");
        }
        
        return bPushAvailable;
    }
    
    //
    // SPP functions end (startPushService, onPause, etc)
    ////////////////////////////////////////////////////////////////////
   

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // setRegistrationReceiver
    // Listens for registration state changes and passes the registration ID to the listener

    private void setRegistrationReceiver() {
        // The listener hears of every registration outcome. It gets an id on success, and an empty
        // string for a null appId, a registration failure, status 1 or an abnormal service stop.
        // Deregistration results are only logged.
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "[BroadcastReceiver] onReceive an intent");

                String action = intent.getAction();
                Logger.info(TAG, "[BroadcastReceiver] action:"+action);

                if(action.equals("com.sec.spp.RegistrationChangedAction")){

                    String appId = intent.getStringExtra("appId");
                    Logger.info(TAG, "[BroadcastReceiver] appId:"+appId);

                    if(appId==null){
                        Logger.info(TAG, "[BroadcastReceiver] appId==null");

                        listener.onRegistrationResult("");
                    }else if(appId.equals("com.sec.spp.RegistrationFail")){
                        // Error defaults to 1000 when the extra is missing, and it is only logged.
                        int error = intent.getIntExtra("Error", 1000);
                        Logger.info(TAG, "[BroadcastReceiver] setText:PUSH_REGISTRATION_FAIL. appid is default :"+appId+" with error code:"+error);

                        listener.onRegistrationResult("");
                    }else if(appId.equals("com.sec.spp.DeRegistrationFail")){
                        int error = intent.getIntExtra("Error", 1000);
                        Logger.info(TAG, "[BroadcastReceiver] setText:PUSH_DEREGISTRATION_FAIL. appid is default :"+appId+" with error code:"+error);
                    }else if(appId.equals("YOUR_SPP_APP_ID")){
                        // A missing status extra defaults to 1, so that broadcast is handled as a
                        // registration failure.
                        int registrationState = intent.getIntExtra("com.sec.spp.Status", 1);
                        Logger.info(TAG, "[BroadcastReceiver] registrationState:"+registrationState);

                        int error = 0;

                        switch (registrationState) {
                            case 0: // registration success
                                // Example: with the service unbound, newRegId is null and
                                // RegistrationID from the intent goes to the listener. With the
                                // service bound, its id is used even if it differs from the
                                // intent's.
                                String regId = intent.getStringExtra("RegistrationID");

                                String newRegId = getRegId(appId);
                                Logger.info(TAG, "PUSH_REGISTRATION_SUCCESS \n intent:regId=>\n"+regId+"\n mPushService.getRegId()=>\n"+newRegId);

                                // Before the service is bound, the id comes from the broadcast.
                                listener.onRegistrationResult(newRegId != null ? newRegId : regId);

                                Logger.info(TAG, "[BroadcastReceiver] setText:PUSH_REGISTRATION_SUCCESS");
                                
                                break;
                            case 1: // registration failure
                                
                                error = intent.getIntExtra("Error", 1000);
                                Logger.info(TAG, "PUSH_REGISTRATION_FAIL. errorCode:"+error);
                                Logger.info(TAG, "[BroadcastReceiver] setText:PUSH_REGISTRATION_FAIL");

                                listener.onRegistrationResult("");

                                break;
                            case 2: // deregistration success
                                Logger.info(TAG, "PUSH_DEREGISTRATION_SUCCESS");
                                Logger.info(TAG, "[BroadcastReceiver] setText:PUSH_DEREGISTRATION_SUCCESS");
                                break;
                            case 3: // deregistration failure
                                error = intent.getIntExtra("Error", 1000);
                                Logger.info(TAG, "PUSH_DEREGISTRATION_FAIL. errorCode:"+error);
                                Logger.info(TAG, "[BroadcastReceiver] setText:PUSH_DEREGISTRATION_FAIL");
                                break;
                            default:
                                    break;
                        }
                    }
                }else if(action.equals("com.sec.spp.ServiceAbnormallyStoppedAction")){
                    Logger.info(TAG, "[BroadcastReceiver] received : SERVICE_ABNORMALLY_STOPPED_ACTION, Server stopped abnormally!");
                    // Handled like a registration failure: the listener gets an empty string.
                    listener.onRegistrationResult("");
                }else{
                	Logger.info(TAG, "[BroadcastReceiver] action!=com.sec.spp.RegistrationChangedAction");
                }
            }
        };

        // This receiver gets only these two actions, so the final else branch above only logs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sec.spp.RegistrationChangedAction");
        intentFilter.addAction("com.sec.spp.ServiceAbnormallyStoppedAction");
        mContext.registerReceiver(registrationReceiver, intentFilter);
    }
    //
    // setRegistrationReceiver
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    

}

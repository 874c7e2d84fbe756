package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.UserHandle;

import com.sec.enterprise.knox.AttestationStub;
import com.sec.enterprise.knox.IAttestation;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class AttestationUtils {
	private Context mContext;
	private JSScriptEngine theEngine;
	IAttestation mIAttest = null;
	static final String TAG = "["+UserHandle.myUserId()+
				"]["+UMCJSAgentApp.getProcessSuffix()+
				"]UMCJSAgent:AttestationUtils";
	
	public AttestationUtils(Context ctx, JSScriptEngine engine)
	{
		mContext = ctx;
		theEngine = engine;
	}
	
	ConditionVariable cv = null;
	public IAttestation get()
	{   
		try {
			Logger.debug(TAG, "@get");
			final Context applicationContext = mContext.getApplicationContext();
			
			Thread t = new Thread("Get Attestation Policy object thread") {
				public void run() {
					Intent intent = new Intent();
					intent.setPackage("com.sec.enterprise.knox.attestation");
					intent.setAction("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
					if (!applicationContext.bindService(intent, new ServiceConnection() {
						   @Override
						   public void onServiceConnected(ComponentName className, IBinder service) {
						     // Add to logs
								Logger.debug(TAG, "@get - onServiceConnected: " + className.toString());
						     // This is called when the connection with the service has been
						     // established, giving us the object we can use to
						     // interact with the service.  We are communicating with our
						     // service through an IDL interface, so get a client-side
						     // representation of that from the raw service object.
						     mIAttest =  AttestationStub.asInterface(service);
						     cv.open();
						   }

						   @Override
						   public void onServiceDisconnected(ComponentName className) {
						     // This is called when the connection with the service has been
						     // unexpectedly disconnected -- that is, its process crashed.
						     // Add to logs
								Logger.debug(TAG, "@get - onServiceDisconnected: " + className.toString());
						     cv.open();
						   }
						 }, Context.BIND_AUTO_CREATE)) {
						// No service to connect to, so no callback will come.
						cv.open();
					}
					}
				};
			cv = new ConditionVariable(false);
			t.start();
		
			// Wait until the service connection callback is received
			cv.block();
			if ( mIAttest == null )
			{
				Logger.debug(TAG, "@get - mIAttest is null");
			}
			return mIAttest;
		} catch (Exception e) {
			Logger.debug(TAG,"Exception caught in AttestationUtils.get; Printing stacktrace :");
			e.printStackTrace();
		}
		return null;
	}
}

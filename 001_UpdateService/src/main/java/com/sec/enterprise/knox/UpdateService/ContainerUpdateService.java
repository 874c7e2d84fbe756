/*
 * Handles binds that carry the container-update action. It finds the first Knox container whose
 * configuration type name starts with "centrify-pb", clones that type as "myknox-type", attaches
 * the clone to that container and registers it under the uid of the update destination package.
 * onCreate stores the base context in the static mContext, and onBind uses it for the persona
 * service and package lookups, so onBind depends on onCreate having run first. Every path of
 * onBind returns null, so a binder gets no interface back and the work happens only as a side
 * effect of the bind.
 */
package com.sec.enterprise.knox.UpdateService;

import android.annotation.SuppressLint;
import android.app.Service;
import android.app.enterprise.ContextInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PersonaManager;
import android.util.Log;

import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;

/**
 * This service is a binder service to MDM agent. MDM agent binds to this service
 * by using intent "com.samsung.edm.intent.action.CONTAINER_UPDATE_START"
 * 
 * 
 * Note - This service does not actually peform any update. It clones the configuration type of the
 * Centrify container and adds the clone for that container.
 */

@SuppressLint("NewApi")
public class ContainerUpdateService extends Service {

    static String TAG = "_UpdateService:UpdateService";
    
    @SuppressLint("UseSparseArrays")
    protected static final String ACTION_CONTAINER_UPDATE = "com.samsung.edm.intent.action.CONTAINER_UPDATE_START";

    
    static Context mContext;

	@Override
	public IBinder onBind(Intent intent) {
		// Any other action is only logged, so the configuration work runs only for the
		// container-update action.
		if (ACTION_CONTAINER_UPDATE.equals(intent.getAction())) {
			Log.d(TAG, "onBind : Successful");
			try {
			    PersonaManager pm = (PersonaManager)mContext.getSystemService("persona");

			    int [] containers = pm.getPersonaIds();
			    // With no containers there is nothing to clone, so the bind ends here.
			    if (containers == null || containers.length <= 0) {
	                return null;
			    }

			    KnoxConfigurationType conftype = null;
			    int srcContainerId = -1;
			    // Containers are scanned in the order the persona service returns them, and the
			    // first match wins, so with two matching containers only the first gets the clone.
			    for (int id : containers) {
			        KnoxConfigurationType temp = KnoxContainerManager.getConfigurationType(id);
			        if (temp.getName().startsWith("centrify-pb")) {
			            Log.d(TAG, "Found Centrify Configuration");
			            conftype = temp;
			            srcContainerId = id;
			            break;
			        }
			    }
			    if (conftype == null || srcContainerId == -1) {
			        Log.d(TAG, "no configuration type found");
		            return null;
			    }
				// The clone is registered on behalf of the destination package's uid through
				// ContextInfo, so the new type is added under that caller identity.
				int uid = Utils.getUidForPackageName(mContext, Utils.getUpdateDstPkg(mContext));			    
			    KnoxConfigurationType newType = conftype.clone("myknox-type");
			    // The clone is linked to the same container that the source type came from.
			    newType.addPersonaId(srcContainerId);
	            Log.d(TAG, "addConfiguration for container " + srcContainerId);
		        boolean ret = KnoxContainerManager.addConfigurationType(mContext, new ContextInfo(uid), newType);	
		        Log.d(TAG, "addConfiguration returned " + ret);
		        return null;					    
			} catch (Exception e) {
				e.printStackTrace();
			}			
		} else {
			Log.d(TAG, "onBind : Failed - Invalid action");			
		}
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG,"onCreate");
		mContext = getBaseContext();		
	}
}

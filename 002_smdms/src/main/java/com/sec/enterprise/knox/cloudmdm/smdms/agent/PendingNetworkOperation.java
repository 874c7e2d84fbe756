/*
 * Represents one queued server request, either a device update or a device delete, kept as plain
 * fields so Jackson can save and restore it, ignoring unknown JSON properties and leaving out null
 * fields. run turns the type string into a NetworkOperation and dispatches to updateDevice or
 * deleteDevice. Each of these registers a listener on MDMManager, then parses deviceData into a
 * Device, sets the URL and sends the request. The listener detaches itself on either outcome:
 * success removes the matching entry from PendingNetworkOperationProcessor and runs the next one,
 * while failure increments retryCount and saves the list with the entry still in it.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.IOException;

@JsonIgnoreProperties(ignoreUnknown=true)
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonInclude(Include.NON_NULL)
public class PendingNetworkOperation implements Runnable{
	
	/**
	 * Number of failed attempts; it is written to the file with the rest of the entry because
	 * every field is serialized.
	 */
	int retryCount;
	/**
	 * Device serialized as JSON; it is parsed back into a Device on each run and, together with
	 * type, decides equality.
	 */
	String deviceData;
	String url;
	String type;
	String userId;
	
	/**
	 * No-argument constructor for Jackson when it rebuilds entries from the saved file.
	 */
	public PendingNetworkOperation(){
		
	}
	
	public PendingNetworkOperation(String type, String deviceData, String url, String userId){
		this.type = type;
		this.deviceData = deviceData;
		this.url = url;
		this.userId = userId;
	}	
	
	private void updateDevice(){
		// The listener is attached before the request is sent, so it is already in place when the
		// result for this request is reported.
		MDMManager.getInstance().addObserver(new NetworkOperationListener() {
			
			@Override
			public void onNetworkOperationSuccess(NetworkOperation type) {
				MDMManager.getInstance().removeObserver(this);
				
				// The removal matches on type and deviceData only, because equals ignores url and
				// userId.
				PendingNetworkOperationProcessor.instance.removePendingOperation(NetworkOperation.valueOf(PendingNetworkOperation.this.type), PendingNetworkOperation.this.deviceData, PendingNetworkOperation.this.url,userId);
				
				// Starting the next entry from the success callback makes the queue drain one
				// operation at a time, in list order.
				PendingNetworkOperationProcessor.instance.runFirstPendingOperation();
				
			}
			
			@Override
			public void onNetworkOperationFailure(NetworkOperation type,
					ReturnCode rc, int responseCode) {
				MDMManager.getInstance().removeObserver(this);
				
				// The entry stays queued, and saving records the new count so that it survives a
				// restart.
				retryCount++;
				PendingNetworkOperationProcessor.instance.storePendingOperations();
				
			}
			
			@Override
			public Enum<?> onPropertyChange(Enum<?> property) {
				return null;
			}
		});
		try {
			Device device = ServerUtils.parseJson(deviceData, Device.class);
			MDMManager.getInstance().setUrl(url);
			MDMManager.getInstance().updateDevice(PendingNetworkOperationProcessor.context, userId, device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void deleteDevice(){
		
		MDMManager.getInstance().addObserver(new NetworkOperationListener() {
			
			@Override
			public void onNetworkOperationSuccess(NetworkOperation type) {
				MDMManager.getInstance().removeObserver(this);
				
				PendingNetworkOperationProcessor.instance.removePendingOperation(NetworkOperation.valueOf(PendingNetworkOperation.this.type), PendingNetworkOperation.this.deviceData, PendingNetworkOperation.this.url,userId);
				
				PendingNetworkOperationProcessor.instance.runFirstPendingOperation();
				
				try {
					CloudMDMSecurity cloudMDMSecurity = CloudMDMSecurity.getInstance(PendingNetworkOperationProcessor.context);
					// Once the server delete succeeds, the local key entry for userId is deleted
					// and the alias built from userId and the device id is checked.
					cloudMDMSecurity.deleteKeyEntry(userId);
					Device device = ServerUtils.parseJson(deviceData, Device.class);
					cloudMDMSecurity.hasKeyEntry(ServerUtils.combineAliasName(userId, device.getId()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onNetworkOperationFailure(NetworkOperation type,
					ReturnCode rc, int responseCode) {
				MDMManager.getInstance().removeObserver(this);
				
				retryCount++;
				PendingNetworkOperationProcessor.instance.storePendingOperations();
				
			}
			
			@Override
			public Enum<?> onPropertyChange(Enum<?> property) {
				return null;
			}
		});
		try {
			Device device = ServerUtils.parseJson(deviceData, Device.class);
			MDMManager.getInstance().setUrl(url);
			MDMManager.getInstance().deleteDevice(PendingNetworkOperationProcessor.context, userId, device.getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof PendingNetworkOperation)) {
			return false;
		}
		
		PendingNetworkOperation other = (PendingNetworkOperation)obj;
		
		// Only deviceData and type take part in equality, so two entries that differ only in url
		// or userId are equal; this lets the processor remove a queued entry by building a probe
		// copy.
		if (deviceData == null) {
			if (other.deviceData != null) {
				return false;
			}
		}
		else if (!deviceData.equals(other.deviceData)) {
			return false;
		}
		
		if (type == null) {
			if (other.type != null) {
				return false;
			}
		}
		else if (!type.equals(other.type)) {
			return false;
		}
		
		return true;
		
	}

	@Override
	public int hashCode() {
		
		// Uses the same two fields as equals, so equal entries hash alike; when both fields are
		// null the result is 31 * (31 * 1 + 0) + 0 = 961.
		int result = 1;
		
		result = 31 * result + ( deviceData == null      ? 0 : deviceData.hashCode() );
		result = 31 * result + ( type == null            ? 0 : type.hashCode() );
		
		return result;
		
	}

	@Override
	public void run() {
		
		if(type == null){
			Logger.error(PendingNetworkOperationProcessor.TAG, "type == null");
			return;
		}
		
		// valueOf throws IllegalArgumentException for a name that is not a NetworkOperation
		// constant, and it is not caught here.
		NetworkOperation type = NetworkOperation.valueOf(this.type);
		
		switch (type) {
		
		case UPDATE_DEVICE:
			updateDevice();
			break;
		case DELETE_DEVICE:
			deleteDevice();
			break;
		default :
			Logger.error(PendingNetworkOperationProcessor.TAG, "Unhandled Network Operation Type : "+type);
			break;
		
		}
		
	}
}

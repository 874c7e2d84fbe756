/*
 * Keeps one process-wide queue of PendingNetworkOperation entries, loaded lazily from
 * PendingNetworkOperations.dat in the app's files directory and written back after every change.
 * getInstance must run first, since it sets the static instance and context that the other methods
 * and PendingNetworkOperation use directly. Adding an entry enables NetworkEventReceiver, and
 * removals disable it once the list is empty. runFirstPendingOperation runs only the head entry;
 * that entry's success callback removes it and calls back here, so the entries complete one after
 * another.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.Context;
import android.os.UserHandle;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.IOException;
import java.util.ArrayList;

public class PendingNetworkOperationProcessor {
	
	static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]" + "UMCJSAgent:" + "PendingNetworkOperationProcessor";
	
	/**
	 * Static list shared by every call; the methods here load it first and reach it only through
	 * synchronized methods of the single instance.
	 */
	private static ArrayList<PendingNetworkOperation> pendingOperations = new ArrayList<PendingNetworkOperation>();
	
	static PendingNetworkOperationProcessor instance = null;
	static Context context = null;
	
	public synchronized static PendingNetworkOperationProcessor getInstance(Context cntxt) {
		// Only the first caller's context is kept; the context passed on later calls is ignored.
		if(instance==null){
			context = cntxt;
			instance = new PendingNetworkOperationProcessor();
		}
		return instance;
	}
	
	private  final synchronized void loadPendingOperations() {
		
		// The file is read only while the list is empty, so a list that has been emptied is read
		// from disk again on the next call.
		if (pendingOperations.size() == 0) {
			
			// Load Pending Network Operations from File
			String content = Utils.readFile(context.getFilesDir().getAbsolutePath() + "/" + "PendingNetworkOperations.dat");
			if (content != null && !content.isEmpty()) {
				
				try {
					pendingOperations = ServerUtils.parseJsonWithType(content, new TypeReference<ArrayList<PendingNetworkOperation>>() {});
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// A parse that returns null is replaced by a fresh empty list, so later calls
				// never see a null list.
				if (pendingOperations == null) {
					pendingOperations = new ArrayList<PendingNetworkOperation>();
				}
			}
			
		}
		else {
			Logger.verbose(TAG, "loadPendingNetworkOperations : Already Loaded");
		}
		
	}
	
	private PendingNetworkOperationProcessor () {
		
	}
	
	public final synchronized boolean isEmpty() {
		loadPendingOperations();
		return pendingOperations.isEmpty();
	}
	
	public final synchronized void runFirstPendingOperation() {
		
		loadPendingOperations();
		
		if (!pendingOperations.isEmpty()) {
		
			PendingNetworkOperation operation = pendingOperations.get(0);
			if (operation != null) {
				operation.run();
			}
			
		}
		
	}
	
	final synchronized void storePendingOperations() {
		
		// The file is still written when the list is empty, so it reflects the last removal.
		if (pendingOperations.isEmpty()) {
			Logger.verbose(TAG, "storePendingNetworkOperation : Empty");
		}
		
		String fileName = context.getFilesDir().getAbsolutePath() + "/" + "PendingNetworkOperations.dat";
		String content = null;
		
		try {
			content = ServerUtils.toJson(pendingOperations);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// If serialization fails, the file keeps its previous content.
		if (content != null) {
			Utils.writeFile(fileName, content);
		}
		
	}
	
	final synchronized void removePendingOperation(NetworkOperation type, String deviceData, String url, String userId) {
		
		loadPendingOperations();
		
		// A probe built from the same values is equal to the queued entry, because equals compares
		// only type and deviceData.
		PendingNetworkOperation pending = new PendingNetworkOperation(type.name(), deviceData, url, userId);
		pendingOperations.remove(pending);
		
		// Save Pending Network Operations to File
		storePendingOperations();
		
		if (pendingOperations.isEmpty()) {
			NetworkEventReceiver.disableReceiver(context);
		}
		
	}
	
	public final synchronized void removePendingOperationForDevice(NetworkOperation type, Device device, String url, String userId) {
		
		loadPendingOperations();
		
		try {
			// The device is serialized again here, so the entry is removed only if this JSON
			// string exactly matches the stored deviceData.
			PendingNetworkOperation operation = new PendingNetworkOperation(type.name(), ServerUtils.toJson(device), url, userId);
			pendingOperations.remove(operation);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Save Pending Network Operations to File
		storePendingOperations();
		
		if (pendingOperations.isEmpty()) {
			NetworkEventReceiver.disableReceiver(context);
		}
		
	}
	
	public final synchronized void addPendingOperation(NetworkOperation type, Device device, String url, String userId) {
		
		loadPendingOperations();
		
		try {
			PendingNetworkOperation operation = new PendingNetworkOperation(type.name(), ServerUtils.toJson(device), url, userId);
			// Duplicates are not checked, so adding the same operation twice queues it twice.
			pendingOperations.add(operation);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Save Pending Network Operations to File
		storePendingOperations();
		
		if (!pendingOperations.isEmpty()) {
			NetworkEventReceiver.enableReceiver(context);
		}
		
	}

	
}

/*
 * Keeps enrollment profiles in a static in-memory set backed by the private file "profile.dat",
 * which holds an int count followed by that many serialized Profile objects. Every public method
 * first calls loadList, which reads the file only while the set is empty, and then searches or
 * edits the set. The methods that change the set call saveList to rewrite the whole file. All
 * methods are static synchronized on the class, so the set and the file are used by one thread at
 * a time.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ProfileStorage {
	
	private static final String LOG_TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:ProfileStorage";
	
	/**
	 * Shared cache of every loaded profile; getProfiles returns this same instance, so callers see
	 * later changes and can alter it directly.
	 */
	private static Set<Profile> profiles = new HashSet<Profile>();
	
	/**
	 * Returns 0 on success or when nothing needed loading, and -1 when reading fails; no caller in
	 * this class checks the result.
	 */
	private synchronized static int loadList(Context mContext){
		ObjectInputStream istream = null;
		FileInputStream fis = null;
		int result = 0;
		
		Logger.verbose(LOG_TAG, "Enter loadList");
		
		// An empty set is treated as not yet loaded, so once every profile is removed each later
		// call rereads the file, which then holds a count of zero.
		if(profiles.size() == 0){
			try{
				profiles = new HashSet<Profile>();
				
				// On first run the file does not exist, so openFileInput throws
				// FileNotFoundException, the result is -1 and the set stays empty.
				fis = mContext.openFileInput("profile.dat");
				istream = new ObjectInputStream(fis);
		
				// The count written first by saveList says how many objects follow; a failure
				// partway through keeps the profiles already added.
				int nitems = istream.readInt();
				Logger.verbose(LOG_TAG, "Load List: nitems=" + nitems);
				for(int i = 0; i < nitems; ++i){
					profiles.add((Profile)istream.readObject());
				}
				
			}catch(java.io.IOException e){
				result = -1;
			}catch(ClassNotFoundException e){
				e.printStackTrace();
				result = -1;
			} finally {
				try{
					if(istream != null){
						istream.close();
				}
				if(fis != null){
					fis.close();
				}
			}catch(Exception e){
				e.printStackTrace();
				}
            }
		}else{
			Logger.verbose(LOG_TAG, "Already Loaded");
		}
		
		return result;
	}
	
	/**
	 * Writes the whole set over the file, even when the set is empty; returns 0 on success and -1
	 * on an IOException, which storeProfile turns into its own error code.
	 */
	private synchronized static int saveList(Context mContext){
		FileOutputStream fos = null;
		ObjectOutputStream ostream = null;
		int result = 0;
		Logger.verbose(LOG_TAG, "Enter unloadList");
		if(profiles.isEmpty()){
			Logger.verbose(LOG_TAG, "UnLoad List: empty");
		}
		try{
			// MODE_PRIVATE replaces any earlier content, so the file holds only the current set.
			fos = mContext.openFileOutput("profile.dat", Context.MODE_PRIVATE);
			ostream = new ObjectOutputStream(fos);
		
			int nitems = profiles.size();
			Logger.verbose(LOG_TAG, "UnLoad List: nitems=" + nitems);
			ostream.writeInt(nitems);
			for(Profile p:profiles){
				ostream.writeObject(p);
			}
		}catch(java.io.IOException e){
			result = -1;
		} finally {
			try{
				if(ostream != null){
					ostream.close();
				}
				if(fos != null){
					fos.close();
				}
			}catch(java.io.IOException e){
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns all profiles stored in the system
	 * @param mContext
	 * @return All Profiles
	 */
	public static synchronized Set<Profile> getProfiles(Context mContext){
		loadList(mContext);
		return profiles;
	}
	
	/**
	 * This method return an individual profile
	 * @param mContext
	 * @param profileId
	 * @return the Profile corresponding to the given profileId 
	 */
	public static synchronized Profile getProfile(Context mContext, String profileId){
		// A null profileId matches nothing, and if several profiles share an id but differ in
		// device id or email, whichever the set iterates first is returned.
		loadList(mContext);
		Logger.verbose(LOG_TAG, "Enter getProfile:"+profileId);
		for(Profile profile: profiles){
			if(profile.id.equals(profileId)){
				return profile;
			}
		}
		return null;
	}
	
	public static synchronized Profile getProfileByAppSecret(Context mContext, String appSecret){
		loadList(mContext);
		Logger.verbose(LOG_TAG, "Enter App Secret");
		for(Profile profile: profiles){
			// Profiles without a secret are skipped, so a null appSecret never matches.
			if(profile.appSecret != null)
				if(profile.appSecret.equals(appSecret)){
					return profile;
				}
		}
		return null;
	}
	
	/**
	 * Returns whichever profile the hash set iterates first, or null when there is none; with more
	 * than one profile that order is not the insertion order.
	 */
	public static synchronized Profile getFirstProfile(Context mContext, String profileId, String deviceId){
		loadList(mContext);
		Logger.verbose(LOG_TAG, "Enter Device Id :"+deviceId);
		Logger.verbose(LOG_TAG, "Enter Profile Id :"+profileId);
		for(Profile profile: profiles){
			return profile;
		}
		return null;
	}
	
	/**
	 * This call removes the profile associated with given profileId and deviceId
	 * @param mContext
	 * @param profileId
	 * @param deviceId
	 */
	public static synchronized void removeProfile(Context mContext, String profileId, String deviceId){
		loadList(mContext);
		Logger.verbose(LOG_TAG, "Enter removeProfile:"+profileId+ " "+deviceId);
		Profile deleteProfile = null;
		// The loop keeps the last match, so at most one profile is removed per call even if
		// several share the id and device id; the file is rewritten even when nothing matched.
		for(Profile profile: profiles){
			if(profile.id.equals(profileId) && profile.deviceId.equals(deviceId)){
				deleteProfile = profile;
			}
		}
		if(deleteProfile!=null){
			profiles.remove(deleteProfile);
		}
		saveList(mContext);
	}
	
	public static synchronized void removeProfileByAppSecret(Context mContext, String appSecret, String deviceId){
		loadList(mContext);
		Logger.verbose(LOG_TAG, "Enter removeProfile: "+deviceId);
		Profile deleteProfile = null;
		for(Profile profile: profiles){
			// Unlike getProfileByAppSecret, this also requires the device id to match, so a null
			// or different deviceId removes nothing.
			if(profile.appSecret != null && profile.appSecret.equals(appSecret) && profile.deviceId.equals(deviceId)){
				deleteProfile = profile;
			}
		}
		if(deleteProfile!=null){
			profiles.remove(deleteProfile);
		}
		saveList(mContext);
	}
	
	/**
	 * This call stores the profile 
	 * @param mContext
	 * @param profile
	 * @return returns UMC Error Code
	 */
	public static synchronized int storeProfile(Context mContext, Profile profile){
		// Returns 0 on success or -4 when the file could not be written; the in-memory set is
		// updated either way.
		Logger.verbose(LOG_TAG, "Enter storeProfile");
		int resultCode = 0;
		loadList(mContext);
		// HashSet.add keeps an existing equal element, so the old entry with the same device id,
		// email and id must go first. Without this, a profile stored again with only a new polling
		// interval would leave the old interval in place.
		profiles.remove(profile);
		// A copy is kept rather than the caller's object, though its icon array is the same array.
		profiles.add(new Profile(profile));
		resultCode = saveList(mContext);
		if(resultCode !=0){
			Logger.verbose(LOG_TAG, "UnLoad List failed");
			resultCode = -4;
		}
		return resultCode;
	}
	
	public static synchronized Profile getProfileByManagementService(Context mContext, String managementService){
		Profile returnProfile = null;
		loadList(mContext);
		Logger.verbose(LOG_TAG, "getProfileByManagementService:"+managementService);
		for(Profile profile: profiles){
			if(profile.managementService != null && profile.managementService.equals(managementService)){
				return profile;
			}
		}
		return returnProfile;
	}
	
	/**
	 * Profile record serialized into the storage file; id, managementService, deviceId and
	 * appSecret are package-visible so the storage methods read them directly.
	 */
	public final static class Profile implements Serializable {
		
		/**
		 * Objects already in profile.dat carry this value, so changing it makes them fail to
		 * deserialize and loadList returns -1.
		 */
		private static final long serialVersionUID = -1589288995899828295L;
		final String id;
		private final String name;
		private final String description;
		private final String domainName;
		private final String domainGroup;
		private final byte[] icon;
		final String managementService;
		private final String notificationMessenger;
		private final String notificationMethod;
		private final int pollingInterval;
		private final String email;
		final String deviceId;
		private final String mdmAgentPackageName;
		final String appSecret;
		
		public Profile(Profile srcProfile) {
			this.id = srcProfile.id;
			this.name = srcProfile.name;
			this.description = srcProfile.description;
			this.domainName = srcProfile.domainName;
			this.domainGroup = srcProfile.domainGroup;
			this.icon = srcProfile.icon;
			this.managementService = srcProfile.managementService;
			this.notificationMessenger = srcProfile.notificationMessenger;
			this.notificationMethod = srcProfile.notificationMethod;
			this.pollingInterval = srcProfile.pollingInterval;
			this.email = srcProfile.email;
			this.deviceId = srcProfile.deviceId;
			this.mdmAgentPackageName = srcProfile.mdmAgentPackageName;
			this.appSecret = srcProfile.appSecret;
		}

		/**
		 * Copies the given profile under a new id
		 * @param srcProfile
		 * @param id
		 */
		public Profile(Profile srcProfile, String id) {
			// Only the id differs from the source, so this copy is not equal to it and storing it
			// adds a separate entry rather than replacing the source.
			this.id = id;
			this.name = srcProfile.name;
			this.description = srcProfile.description;
			this.domainName = srcProfile.domainName;
			this.domainGroup = srcProfile.domainGroup;
			this.icon = srcProfile.icon;
			this.managementService = srcProfile.managementService;
			this.notificationMessenger = srcProfile.notificationMessenger;
			this.notificationMethod = srcProfile.notificationMethod;
			this.pollingInterval = srcProfile.pollingInterval;
			this.email = srcProfile.email;
			this.deviceId = srcProfile.deviceId;
			this.mdmAgentPackageName = srcProfile.mdmAgentPackageName;
			this.appSecret = srcProfile.appSecret;
		}

		/**
		 * Copies the given profile with a new polling interval
		 * @param profile
		 * @param pollingInterval
		 */
		public Profile(Profile profile, int pollingInterval) {
			// Only the polling interval differs from the source, so this copy equals the source
			// and storeProfile replaces the stored entry with it.
			this.id = profile.id;
			this.name = profile.name;
			this.description = profile.description;
			this.domainName = profile.domainName;
			this.domainGroup = profile.domainGroup;
			this.icon = profile.icon;
			this.managementService = profile.managementService;
			this.notificationMessenger = profile.notificationMessenger;
			this.notificationMethod = profile.notificationMethod;
			this.pollingInterval = pollingInterval;
			this.email = profile.email;
			this.deviceId = profile.deviceId;
			this.mdmAgentPackageName = profile.mdmAgentPackageName;
			this.appSecret = profile.appSecret;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Profile [id=");
			builder.append(id);
			builder.append(", name=");
			builder.append(name);
			builder.append(", description=");
			builder.append(description);
			builder.append(", domainName=");
			builder.append(domainName);
			builder.append(", domainGroup=");
			builder.append(domainGroup);
			builder.append(", icon=");
			builder.append(Arrays.toString(icon));
			builder.append(", managementService=");
			builder.append(managementService);
			builder.append(", notificationMessenger=");
			builder.append(notificationMessenger);
			builder.append(", notificationMethod=");
			builder.append(notificationMethod);
			builder.append(", pollingInterval=");
			builder.append(pollingInterval);
			builder.append(", email=");
			builder.append(email);
			builder.append(", deviceId=");
			builder.append(deviceId);
			builder.append(", mdmAgentPackageName=");
			builder.append(mdmAgentPackageName);
			builder.append("]");
			return builder.toString();
		}

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @return the managementService
		 */
		public String getManagementService() {
			return managementService;
		}

		/**
		 * @return the notificationMessenger
		 */
		public String getNotificationMessenger() {
			return notificationMessenger;
		}

		/**
		 * @return the pollingInterval
		 */
		public long getPollingInterval() {
			return pollingInterval;
		}

		/**
		 * @return the email
		 */
		public String getEmail() {
			return email;
		}

		/**
		 * @return the deviceId
		 */
		public String getDeviceId() {
			return deviceId;
		}

		/**
		 * @return the mdmAgentPackageName
		 */
		public String getMdmAgentPackageName() {
			return mdmAgentPackageName;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Combines deviceId, email and id, the same fields equals compares, with null counting
			// as 0. Example: with all three null the result is 31 * (31 * (31 * 1 + 0) + 0) + 0 =
			// 29791.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((deviceId == null) ? 0 : deviceId.hashCode());
			result = prime * result + ((email == null) ? 0 : email.hashCode());
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			
			// Two profiles are equal when deviceId, email and id are each both null or equal; the
			// other fields, appSecret included, play no part.
			boolean result = true;
			
			if (this == obj){
				result = true;
			}else{
				
				if (obj == null){
					result = false;
				}else{
					
					if (!(obj instanceof Profile)){
						result = false;
					}else{
						Profile other = (Profile) obj;
						if (deviceId == null) {
							if (other.deviceId != null)
								return false;
						} else if (!deviceId.equals(other.deviceId))
							return false;
						if (email == null) {
							if (other.email != null)
								return false;
						} else if (!email.equals(other.email))
							return false;
						if (id == null) {
							if (other.id != null)
								result = false;
						} else if (!id.equals(other.id))
							result = false;
					}	
				}
			}
			
			return result;
		}
		
	}
}

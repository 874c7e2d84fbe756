/*
 * Keeps one-shot wakeup alarms per source, persists them to the private file alarm.dat, and
 * re-arms each alarm every time it fires, which makes it behave as a periodic heartbeat. addAlarm,
 * resetAlarm and cancelAlarm each build the same intent for a sourceId, so their PendingIntents
 * match, and then update the shared static alarms set through storeAlarmData or removeAlarmData.
 * Those methods load the set from the file on first use and write the whole set back after every
 * change. When an alarm fires, onReceive starts a possible license retry on a separate thread and
 * passes the source's JSON to the heartbeat listener. It then schedules the next firing from the
 * profile's polling interval, using the stored alarm time as the anchor.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.LicenseRetry;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alarm handler
 */
public class AlarmHandler extends BroadcastReceiver {

	/**
	 * onReceive does nothing unless setHeartbeatListener has set this. It is static, so every
	 * receiver instance shares it.
	 */
	private static JsonResultCallback heartbeatListener;

	/**
	 * Prefixes each log line with the user id and the process suffix.
	 */
	static final String TAG = "[" + UserHandle.myUserId() + "][" +
			UMCJSAgentApp.getProcessSuffix() + "]" +
			"UMCJSAgent:AlarmHandler";

    /**
     * One scheduled alarm as written to alarm.dat. equals and hashCode use only id and message, so
     * two records that differ only in nextAlarmTime count as the same alarm.
     */
    static final class AlarmData implements Serializable {
        private static final long serialVersionUID = -7295167012140843372L;
        private final long nextAlarmTime;
        final String id;
        final String message;

        AlarmData(final String id, final long nextAlarmTime, final String message) {
            this.id = id;
            this.nextAlarmTime = nextAlarmTime;
            this.message = message;
        }

        String getId() {
            return id;
        }

        long getNextAlarmTime() {
            return nextAlarmTime;
        }

        /**
         * nextAlarmTime is left out to match equals. storeAlarmData relies on this to replace an
         * alarm's time in the set.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((message == null) ? 0 : message.hashCode());
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof AlarmData)) {
                return false;
            }
            AlarmData other = (AlarmData) obj;
            if (id == null) {
                if (other.id != null) {
                    return false;
                }
            } else if (!id.equals(other.id)) {
                return false;
            }
            if (message == null) {
                if (other.message != null) {
                    return false;
                }
            } else if (!message.equals(other.message)) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("AlarmData [id=").append(id)
                    .append(", nextAlarmTime=").append(nextAlarmTime)
                    .append(", message=").append(message).append("]");
            return builder.toString();
        }
    }

    /**
     * In-memory copy of alarm.dat. getAlarms returns this same object, and the synchronized static
     * methods guard it with the class lock.
     */
    private static Set<AlarmData> alarms = new HashSet<AlarmData>();

	/**
	 * Builds the payload for the heartbeat listener from the intent's extras. If an extra is
	 * missing, put gets null, which leaves that key out of the object.
	 */
	private static JSONObject createAlarmJson(Intent intent) {
		JSONObject jsonObject = new JSONObject();
		String message = intent.getStringExtra("message");
		String sourceId = intent.getStringExtra("sourceId");

		try {
			jsonObject.put("message",message);
			jsonObject.put("sourceId",sourceId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * Load list from file
	 * @param context
	 * @return 0 - success; -1 - failed
	 */
	@SuppressWarnings("unchecked")
    private static synchronized int loadList(Context context) {
	    // Reads the file only while the set is empty, so after one load the set acts as a cache.
	    // The file holds an int count followed by that many AlarmData objects.
	    Logger.verbose(TAG, "Enter loadList");
	    if (alarms.size() == 0) {
	    	alarms = new HashSet<AlarmData>();
	    	FileInputStream fis = null;
	    	ObjectInputStream ois = null;

	    	try {
				fis = context.openFileInput("alarm.dat");
				ois = new ObjectInputStream (fis);

				int nitems = ois.readInt();

				Logger.verbose(TAG, "Load List: nitems=" + nitems);
				for (int count=0; count<nitems; count++) {
					alarms.add((AlarmData)ois.readObject());
				}
				for (AlarmData alarm : alarms) {
						Logger.debug(TAG, "@loadList - alarm : " + alarm);
				}
			} catch (IOException e) {
				return -1;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return -1;
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (ois != null) {
						ois.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    } else {
	    	Logger.verbose(TAG, "Already Loaded");
	    }
		
	    return 0;
	}
	
	/**
	 * Reset alarm from intent
	 * @param context
	 * @param intent
	 */
	private static void resetAlarmFromIntent(final Context context, final Intent intent) {
		// Reschedules using the source's profile polling interval, in seconds. If there is no
		// profile, or the interval is -1, the alarm that just fired is not renewed.
		Logger.verbose(TAG, "resetAlarm :" + intent.toString());
		String message = intent.getStringExtra("message");
		String sourceId = intent.getStringExtra("sourceId");
    	ProfileStorage.Profile profile = ProfileStorage.getProfile(context, sourceId);
    	if (null != profile) {
        	long heartbeatInterval = profile.getPollingInterval();
        	if (-1 != heartbeatInterval) {
        		resetAlarm(context, heartbeatInterval,sourceId,message);
        	}
    	}
	}

	/**
	 * Unload list from file
	 * @param context
	 * @return 0 - success; -1 - failed
	 */
	private static synchronized int unloadList(Context context) {
		// Rewrites the whole file from the set, even when the set is empty. Removing the last
		// alarm therefore leaves a file whose count is 0.
		Logger.verbose(TAG, "Enter unloadList");
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		if(alarms.isEmpty())
		{
			Logger.verbose(TAG, "UnLoad List: empty");
		}
		try {
			// MODE_PRIVATE replaces whatever the file held before.
			fos = context.openFileOutput("alarm.dat", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream (fos);
			int nitems = alarms.size();
			Logger.verbose(TAG, "UnLoad List: nitems=" + nitems);
			oos.writeInt(nitems);
			for (AlarmData alarm : alarms) {
				Logger.debug(TAG, "@unloadList - alarm : " + alarm);
				oos.writeObject(alarm);
			}
		} catch (IOException e) {
			return -1;
		} finally {
			try {
				if (oos != null) {
					oos.close();
				}

				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return 0;
	}

    /**
     * Returns the live shared set, not a copy, after making sure it is loaded.
     */
    public static synchronized Set<AlarmData> getAlarms(final Context context) {
    	loadList(context);
    	return alarms;
    }

	/**
	 * Re-arms every stored alarm by rebuilding its intent and passing it through
	 * resetAlarmFromIntent. The profile interval and the stored time then decide the next firing.
	 */
	public static void initAlarms(final Context context) {
		Set<AlarmData> alarms = AlarmHandler.getAlarms(context);
             List<Intent> listOfIntents = new ArrayList<Intent>();
		for (AlarmData alarm : alarms) {
			Logger.verbose(TAG, "init :" + alarm.toString());
			AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent alarmIntent = new Intent(context, AlarmHandler.class);
			alarmIntent.setType(alarm.id);
			alarmIntent.putExtra("message", alarm.message);
			alarmIntent.putExtra("sourceId", alarm.id);
                     listOfIntents.add(alarmIntent);
		}
		Logger.debug(TAG, "Processing each alarm to be reset");
                // Intents are collected first because resetAlarm calls storeAlarmData, which
                // removes from and adds to the same set. Changing the set inside the loop above
                // would break that iteration with a ConcurrentModificationException.
                for (Intent alarmIntent : listOfIntents) {
    		resetAlarmFromIntent(context, alarmIntent);
    	}
	}

	public static void setHeartbeatListener(final JsonResultCallback callback) {
		AlarmHandler.heartbeatListener = callback;
	}
	
	/**
	 * Arms an alarm interval seconds from now and stores it. The type is set to sourceId because
	 * the type takes part in Intent.filterEquals, while extras and the fixed request code 0 do
	 * not. So each sourceId gets one PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras.
	 */
	public static void addAlarm(final Context context, final long interval, final String sourceId,
			final String message) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmHandler.class);
		intent.setType(sourceId);
		intent.putExtra("message", message);
		intent.putExtra("sourceId", sourceId);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
			intent , PendingIntent.FLAG_UPDATE_CURRENT);
            // Interval is in seconds. For example, 300 gives now + 300000 ms.
            long nextFireAt = System.currentTimeMillis() + interval *1000;
            Logger.debug(TAG, "Next alarm : " + new Date(nextFireAt));
            // AlarmManager.set fires once. The alarm repeats only because onReceive schedules the
            // next one.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, nextFireAt, pi);
		AlarmData alarmData = new AlarmData(sourceId, nextFireAt, message);
		Logger.verbose(TAG, "addAlarm :" + alarmData.toString());
		AlarmHandler.storeAlarmData(context, alarmData);
	}

	/**
	 * Schedules the next firing on the grid of the stored alarm time, looking the record up by
	 * sourceId alone. Without a stored record it counts from now.
	 */
	public static void resetAlarm(final Context context, final long interval, final String sourceId,
			final String message) {

	    Set<AlarmData> repeatingAlarms = AlarmHandler.getAlarms(context);
	    AlarmData data = null;
	    for (AlarmData alarm:repeatingAlarms) {
	    	if (alarm.getId().equals(sourceId)) {
	    		Logger.debug(TAG, "@resetAlarm - target found!");
	    		data = alarm;
	    		break;
	    	}
	    }
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmHandler.class);
		intent.setType(sourceId);
		intent.putExtra("message", message);
		intent.putExtra("sourceId", sourceId);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
			intent , PendingIntent.FLAG_UPDATE_CURRENT);
			
		long nextFireAt = 0;
		if (null != data) {			
			long intervalInMilli = interval * 1000;
			// Counts how many whole intervals have passed since the stored time, rounding up.
			// Example: interval 60 s and now = stored + 150000 ms give 2.5, which rounds up to 3,
			// so the next firing is stored + 180000 ms. If now is before the stored time, the
			// quotient is between -1 and 0, ceil gives 0, and the stored time is kept.
			long multiplier = (long) Math.ceil((System.currentTimeMillis() -
    				data.getNextAlarmTime())/(float)intervalInMilli);
	    	Logger.debug(TAG, "Multiplier : " + multiplier);
	    	nextFireAt = intervalInMilli*multiplier + data.getNextAlarmTime();
		} else {
			Logger.debug(TAG, "@resetAlarm - with currentTime");
			// With no stored record this matches addAlarm: now plus interval seconds.
			nextFireAt = System.currentTimeMillis() + interval *1000;
		}
		
        Logger.debug(TAG, "@resetAlarm - Next alarm : " + new Date(nextFireAt));
		alarmManager.set(AlarmManager.RTC_WAKEUP, nextFireAt, pi);
				
		// Replaces the record that has the same id and message, carrying the new time.
		AlarmData alarmData = new AlarmData(sourceId, nextFireAt, message);
		Logger.debug(TAG, "@resetAlarm - store alarm");
		AlarmHandler.storeAlarmData(context, alarmData);
	}

	/**
	 * Rebuilds the same intent so that the PendingIntent matches the armed one.
	 * FLAG_CANCEL_CURRENT cancels the existing one and returns a fresh one, which is then
	 * cancelled with AlarmManager and on its own.
	 */
	public static void cancelAlarm(final Context context, final String sourceId, 
			final String message) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmHandler.class);
		intent.setType(sourceId);
		intent.putExtra("message", message);
		intent.putExtra("sourceId", sourceId);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0,
			intent , PendingIntent.FLAG_CANCEL_CURRENT);
		alarmMgr.cancel(pi);
		pi.cancel();
		AlarmHandler.removeAlarmData(context, sourceId, message);
	}
	
	 /**
     * Remove AlarmData and store it
     * @param context
     * @param sourceId
     * @param message
     */
	private static synchronized void removeAlarmData(Context context, 
            String sourceId, String message) {
        // Loads first so that a removal right after startup sees the persisted alarms.
        loadList(context);
        Logger.verbose(TAG, "Enter removeAlarmData:" + sourceId);
        AlarmData removeAlarm = null;
        
        // Check to see if message already exists in a list
        for (AlarmData alarm : alarms) {
              // Both id and message must match here, while resetAlarm matches on id alone.
              if (alarm.id.equals(sourceId) && alarm.message.equals(message)) {
            	  removeAlarm = alarm; 
            	  break;
              }
        }

        if (removeAlarm != null) {
        	alarms.remove(removeAlarm);
        } else {
        	Logger.debug(TAG, "alarm for id " + sourceId + " is not found");
        }
        
        // The file is rewritten even when nothing was removed.
        unloadList(context);
    }

	/**
	 * store AlarmData
	 * @param context
	 * @param alarmData
	 * @return 0 - success; -4 - failed to write the list
	 */
	public static synchronized int storeAlarmData(Context context, AlarmData alarmData) {
		
		Logger.verbose(TAG, "Enter storeAlarmData");
		int retVal = 0;
	
		loadList(context);
		Logger.debug(TAG, "@storeAlarmData : " + alarmData);
		
		// HashSet.add keeps an existing equal element and drops the new one. Removing first makes
		// sure the new nextAlarmTime is what gets stored.
		alarms.remove(alarmData);
		boolean addToSetResult = alarms.add(alarmData);
		Logger.debug(TAG, "addToSetResult = "+addToSetResult);

		for (AlarmData alarm : alarms) {
			Logger.debug(TAG, "@storeAlarmData : " + alarm);
		}
		
		// On a write failure this returns -4, but the in-memory set is already updated. A later
		// successful write will persist it.
		int returnCode = unloadList(context);
		if (returnCode != 0) {
		    Logger.verbose(TAG, "UnLoad List failed");
		    retVal = -4;
		}
		return retVal;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// If no listener is set, the broadcast is ignored and the alarm is not rescheduled.
		Logger.verbose(TAG, "onReceive :" + intent.toString());
		if (heartbeatListener != null) {

                     // Each firing gets its own thread, so the license server calls stay off the
                     // receiver's thread. quitSafely at the end of the runnable stops the thread
                     // once the retry is done.
                     HandlerThread handlerThread = new HandlerThread("retry license@ heartbeat thread");

                     handlerThread.start();

                     Handler handler = new Handler(handlerThread.getLooper());
                     handler.post(new Runnable() {
                         @Override
                         public void run() {

                             /* Retry license activation for Phase-2 migration failures */
                             if (MigrationEngine.getMigrationLicenseFailureFlag() == MigrationEngine.MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED) {
                                 LicenseRetry licRetry = new LicenseRetry(context);
                                 licRetry.getLicensesKeyFromServer();
                                 licRetry.retryLicenseActivation(licRetry.getElmKey(), licRetry.getKlmKey());
                             } else {
                                 Logger.debug(TAG, "Not retrying license activation @ heartbeat. "
                                     + "Migration Lic Flag is not Phase 2 failure.");
                             }
                             handlerThread.quitSafely();

                         }
                     });

			// This runs right after posting and does not wait for the retry. The listener gets the
			// JSON, and only then is the next alarm scheduled.
			heartbeatListener.onJsonResult(createAlarmJson(intent));
			resetAlarmFromIntent(context, intent);
		}
	}
}

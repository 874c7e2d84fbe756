/*
 * Keeps an unenrollment going across a process restart. start arms a one-shot exact alarm one
 * minute ahead that broadcasts back to this receiver. When it fires, the static unenrollInProgress
 * flag decides what happens. A true flag means the unenroll already started in this process, so
 * nothing happens. A false flag, as a fresh process has, re-arms the alarm, sets the flag and
 * replays an unenroll push.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentSelfUninstallerReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.Date;

public class UnenrollProcessorAlarm extends BroadcastReceiver {

    private static final String TAG = "[" + UserHandle.myUserId() + "]UMCJSAgent:UnenrollProcessorAlarm";

    /**
     * Static, so it resets to false whenever the process restarts. That reset is what onReceive
     * uses to detect a new process.
     */
    public static boolean unenrollInProgress = false;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "@onReceive - intent : " + intent.getAction());
        
        if (unenrollInProgress)
        {
            /**
             * Unenrollment not yet completed.
             * Do nothing.
             */
            Logger.debug(TAG, "@onReceive - still processing unenrollment...do nothing");
        }
        else
        {
            /**
             * This means that app is killed during unenrollment.
             * Start the unenrollment flow so that it can be completed.
             */
            Logger.debug(TAG, "@onReceive - app is killed during unenrollment. Restarting unenrollment flow...");
            // Re-arming first means that if this process also dies, another alarm a minute later
            // tries again.
            start(); 
            unenrollInProgress = true;
            UMCJSAgentSelfUninstallerReceiver.simulateUnenrollPush();
        }
    }

    public static void start() {
        Logger.debug(TAG, "@start - current time : " + new Date(System.currentTimeMillis()));
        // 1 * 60 * 1000 = 60000 ms, so the alarm fires one minute after the call.
        long triggerTime = System.currentTimeMillis()
                + 1 * 60 * 1000;
        Logger.debug(TAG, "@start - trigger time  = " + new Date(triggerTime));   

        Intent intent = new Intent(
                UMCJSAgentApp.getInstance().getApplicationContext(),
                UnenrollProcessorAlarm.class);
        intent.setType("UNENROLLMENT_TYPE");
        intent.setAction("UNENROLLMENT_ACTION");

        // Request code 0 with the same intent and FLAG_UPDATE_CURRENT yields the same
        // PendingIntent. A repeat call therefore replaces the pending alarm instead of adding a
        // second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UMCJSAgentApp
                .getInstance().getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) UMCJSAgentApp.getInstance()
                .getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; setExact asks for delivery at that
        // time rather than in a batched window.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime,
                pendingIntent);
        Logger.debug(TAG, "@start - set!");
    }

}

/*
 * Schedules and cancels a one-shot wake-up alarm that sends a broadcast back to this receiver.
 * When the alarm fires, the static appKilled flag decides what happens. If the flag is set, the
 * receiver stops an enrollment UI through MyKnoxUtils and starts the self-uninstall in
 * UMCJSAgentSelfUninstallerReceiver. If setAppKilled(false) has cleared it, the receiver schedules
 * itself again five minutes later, so the check repeats until the flag is set or stop cancels the
 * alarm.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.MyKnoxUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.Date;

public class UMCJSAgentReceiverAlarm extends BroadcastReceiver {  
    
    private static final String TAG = "[" + UserHandle.myUserId() + "]UMCJSAgent:"
            + "UMCJSAgentReceiverAlarm";
    
    /**
     * The flag starts true and lives only as long as the process, so after a process restart a
     * firing alarm takes the uninstall path unless setAppKilled(false) is called again.
     */
    private static boolean appKilled = true;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "#################################");
        Logger.debug(TAG, "@onReceive, action : " + intent.getAction());
        if (appKilled) {
            Logger.debug(TAG, "@onReceive - app is killed, will do self clean up");
            
            /* check and stop the UI if necessary */
            MyKnoxUtils.stopWSCreationUIofMKEF(6);
            
            UMCJSAgentSelfUninstallerReceiver.doSelfUninstall(context.getApplicationContext());
        } else {
            Logger.debug(TAG, "@onReceive - app is not killed, will wait for another 5 minutes");
            // 5 * 60 * 1000 = 300000 ms, which start adds to the current wall-clock time.
            UMCJSAgentReceiverAlarm.start(5 * 60 * 1000);
        }
        Logger.debug(TAG, "#################################");
        
    }
    
    public static void start(long time) {
        
        Logger.debug(TAG, "@start - current time : " + new Date(System.currentTimeMillis()));
        
        long now = System.currentTimeMillis();
        long triggerTime = now + (10 * 60 * 1000); //10 minute
        
        // Zero selects the default of ten minutes (600000 ms); any other value, for example
        // 300000, is an offset from now in milliseconds.
        if (time != 0) {
            triggerTime = now + time;
        }
        
        Logger.debug(TAG, "@start - trigger time  = " + new Date(triggerTime));
        
        final Intent intent = new Intent(
                UMCJSAgentApp.getInstance().getApplicationContext(),
                UMCJSAgentReceiverAlarm.class);
        // Type and action take part in intent matching, so stop must set the same values for its
        // PendingIntent to match this one.
        intent.setType("FINALIZE_ENROLLMENT_BACKUP");
        intent.setAction("FINALIZE_ENROLLMENT_BACKUP_ACTION");
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so a later start
        // replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                UMCJSAgentApp.getInstance().getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager alarmMgr = (AlarmManager) UMCJSAgentApp.getInstance()
                .getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device if it is asleep.
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        
        Logger.debug(TAG, "@start - set!");
        
    }
    
    public static void setAppKilled(boolean status) {
        appKilled = status;
    }
    
    public static void stop() {
        
        Logger.debug(TAG, "@stop");
        
        final Intent intent = new Intent(
                UMCJSAgentApp.getInstance().getApplicationContext(),
                UMCJSAgentReceiverAlarm.class);
        intent.setType("FINALIZE_ENROLLMENT_BACKUP");
        intent.setAction("FINALIZE_ENROLLMENT_BACKUP_ACTION");
        // This is built exactly as in start (same component, type, action and request code), so
        // cancel matches the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                UMCJSAgentApp.getInstance().getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) UMCJSAgentApp.getInstance()
                .getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        
        Logger.debug(TAG, "@stop - alarm cancelled!");
    }
    
}

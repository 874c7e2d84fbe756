/*
 * Keeps a self-renewing exact wakeup alarm running for the migration flow. turnOnAlarm stores the
 * interval in the MIGRATION_ALARM preferences and arms the first alarm. Each time the alarm fires,
 * onReceive arms the next one from the stored interval and forwards an explicit
 * MIGRATION_ALARM_WAKEUP broadcast to MigrationReceiver. reinitialize re-arms the alarm from the
 * stored interval, and turnOffAlarm cancels it and deletes the interval. Scheduling and cancelling
 * both use the pending intent built by getMigrationPI, so they act on the same alarm.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.Date;

public class MigrationAlarmManager extends BroadcastReceiver {
    private static MigrationAlarmManager instance = null;
    private static final String TAG = ("[" + UserHandle.myUserId() + "]UMCJSAgent:" + "MigrationAlarmManager");
    private static final String MIGRATION_ALARM_SP = "MIGRATION_ALARM";

    /**
     * Lazily creates one shared instance for callers that schedule or cancel. All fields are
     * static and the state lives in preferences and AlarmManager, so the instance itself holds
     * none.
     */
    public static MigrationAlarmManager getInstance(Context context) {
        if (instance == null) {
            instance = new MigrationAlarmManager();
        }
        return instance;
    }

    /**
     * Public and without arguments so the framework can instantiate this class as a receiver when
     * the alarm's broadcast arrives.
     */
    public MigrationAlarmManager() {
        Logger.debug(TAG, "@MigrationAlarmManager - no arg constructor");
    }

    public void reinitialize(){
        Logger.debug(TAG, "@reinitialize - re init the alarm after reboot");
        
        SharedPreferences alarmSP = UMCJSAgentApp.getInstance().getApplicationContext().
            getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
        // With no stored interval, for example after turnOffAlarm removed it, this falls back to
        // 100000 ms, so the alarm is armed about 100 seconds from now.
        long interval = alarmSP.getLong("interval", 100000);
        Logger.debug(TAG, "interval = " + interval);
        setAlarmTime(interval + System.currentTimeMillis());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "---------------------------- onReceive ALARM --------------------------------------");
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);
        Logger.debug(TAG,"CURERNT TIME : " + date);
        Logger.debug(TAG, "@onReceive - " + intent.getAction());

        SharedPreferences alarmSP = UMCJSAgentApp.getInstance().getApplicationContext().
            getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
        long interval = alarmSP.getLong("interval", 100000);
        Logger.debug(TAG, "interval = " + interval);
        // setExact fires only once, so the next alarm is armed here before the wakeup is
        // forwarded. With an interval of 60000 and a fire observed at time T, the next alarm is at
        // T + 60000, counted from the time read above rather than from the scheduled time.
        setAlarmTime(interval + currentTimeMillis); // re-initialize periodical alarm
        Intent internalWakeUp = new Intent(UMCJSAgentApp.getInstance().
                getApplicationContext(), MigrationReceiver.class); // explicit intent!
        internalWakeUp.setAction(MigrationReceiver.MIGRATION_ALARM_WAKUP_CALL);     
        UMCJSAgentApp.getInstance().getApplicationContext().sendBroadcast(internalWakeUp); // just re-broadcast intent

        Logger.debug(TAG, "@onReceive - broadcasted wakeup!");
        Logger.debug(TAG, "---------------------------- onReceive ALARM END --------------------------------------");
    }

    public void turnOnAlarm(long interval) {
        Logger.debug(TAG,"@turnOnAlarm - interval : " + interval);
        
        // store alarm to persistent
        SharedPreferences alarmSP = UMCJSAgentApp.getInstance().getApplicationContext().
            getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmSPEditor = alarmSP.edit();
        alarmSPEditor.putLong("interval", interval);
        // commit writes synchronously, so the interval is on disk before the alarm is armed and a
        // later reinitialize after a reboot can read it.
        alarmSPEditor.commit();

        //setting the time when alarm has to be fired
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);
        Logger.debug(TAG,"CURERNT TIME : " + date);
        setAlarmTime(currentTimeMillis + interval);
    }

    public void turnOffAlarm() {
        Logger.debug(TAG, "@turnOffAlarm");
        AlarmManager am = (AlarmManager) UMCJSAgentApp.getInstance().getApplicationContext().
                    getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches because getMigrationPI rebuilds an intent with the same component,
        // action and type, which the framework treats as the same pending intent.
        am.cancel(getMigrationPI());

        // remove alarm from persistent
        SharedPreferences alarmSP = UMCJSAgentApp.getInstance().getApplicationContext().
            getSharedPreferences(MIGRATION_ALARM_SP, Context.MODE_PRIVATE);
        SharedPreferences.Editor alarmSPEditor = alarmSP.edit();
        alarmSPEditor.remove("interval");
        alarmSPEditor.commit();
    }

    private PendingIntent getMigrationPI() {
        Intent i = new Intent(UMCJSAgentApp.getInstance().getApplicationContext(), MigrationAlarmManager.class);
        // type and action keep this pending intent distinct from those created for other alarms
        i.setType("MIGRATION_PHASE_2");
        i.setAction("MIGRATION_INTENT_ACTION_PHASE_2");
        // Request code 0 with FLAG_UPDATE_CURRENT returns the matching existing pending intent, so
        // each setExact call replaces the previous alarm instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(UMCJSAgentApp.getInstance().getApplicationContext(), 0, i,
                                PendingIntent.FLAG_UPDATE_CURRENT);
        Logger.debug(TAG, "@getMigrationPI - " + pi);
        return pi;
    }

    private void setAlarmTime(long time) {
        Logger.debug(TAG, "@setAlarmTime");
        AlarmManager am = (AlarmManager) UMCJSAgentApp.getInstance().getApplicationContext().
                getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device if it is asleep when that
        // time arrives.
        am.setExact(AlarmManager.RTC_WAKEUP, time, getMigrationPI());
        Logger.debug(TAG, "@setAlarmTime - ALARM SET AT : " + new Date(time));
    }
}

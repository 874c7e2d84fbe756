/*
 * Reacts to connectivity-change broadcasts by checking the active network. When that network is
 * connected, it asks the PendingNetworkOperationProcessor singleton to run the first queued
 * network operation; other actions are only logged. The static enableReceiver and disableReceiver
 * switch this receiver component on, or back to its default state, through PackageManager.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class NetworkEventReceiver extends BroadcastReceiver {
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:NetworkEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, intent.getAction());
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // A missing extra defaults to true, meaning disconnected. This value is only logged,
            // because the check below replaces it with the active network's own state.
            boolean noConnectivity = intent.getBooleanExtra("noConnectivity", true);
            boolean isConnected = !noConnectivity;
            Logger.debug(TAG, "Connected : " + isConnected);
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network nothing further happens, so queued operations wait for a
            // later broadcast.
            if (connectivityManager.getActiveNetworkInfo() != null) {
                isConnected = connectivityManager.getActiveNetworkInfo().isConnected();
                Logger.debug(TAG, "Connected : " + isConnected);

                if (isConnected) {
                    // Check if any incomplete network operations are there.
                    PendingNetworkOperationProcessor pnop = PendingNetworkOperationProcessor.getInstance(context);
                    if (pnop.isEmpty()) {
                        Logger.debug(TAG, "No Pending Network Operations");
                    } else {
                        Logger.debug(TAG, "Pending Network Operations");
                        // Only the head of the queue is started from this broadcast.
                        pnop.runFirstPendingOperation();
                    }
                }
            }
        }
    }

    public static void enableReceiver(Context context) {
        ComponentName compName = new ComponentName(context, NetworkEventReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableReceiver(Context context) {
        ComponentName compName = new ComponentName(context, NetworkEventReceiver.class);
        // DEFAULT rather than DISABLED restores the state declared in the manifest, and
        // DONT_KILL_APP keeps the running process alive during the change.
        context.getPackageManager().setComponentEnabledSetting(compName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }
}

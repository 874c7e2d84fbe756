/*
 * Stand-in for the SPP push app (package com.sec.spp.push): the service the host hands to a bind
 * at com.sec.spp.push.PUSH_CLIENT_SERVICE_ACTION, which also takes the register requests apps
 * broadcast (com.sec.spp.action.SPP_REQUEST, reqType 1, appId, userdata). A registration gives an
 * id derived from the app id and the user data, kept for T(appId), and is answered with the
 * com.sec.spp.RegistrationChangedAction broadcast: appId, com.sec.spp.Status 0 and RegistrationID;
 * or Status 1 with Error 1 (no app id) or 2 (no network). Push is available while the device has
 * a connected network.
 */
package com.sec.spp.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class SppPushService extends com.sec.a.a.b {

    private final Context context;
    private final Map<String, String> regIds = new HashMap<String, String>();

    public SppPushService(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent request) {
                if (request.getIntExtra("reqType", 0) == 1) {
                    o(request.getStringExtra("appId"), request.getStringExtra("userdata"));
                }
            }
        }, new IntentFilter("com.sec.spp.action.SPP_REQUEST"));
    }

    @Override
    public void o(String appId, String userData) {
        Intent result = new Intent("com.sec.spp.RegistrationChangedAction");
        result.putExtra("appId", appId);
        if (appId == null || appId.isEmpty() || !bP()) {
            result.putExtra("com.sec.spp.Status", 1);
            result.putExtra("Error", appId == null || appId.isEmpty() ? 1 : 2);
        } else {
            String regId;
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                regId = new BigInteger(1, md.digest((appId + ":" + userData).getBytes(StandardCharsets.UTF_8))).toString(16);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            synchronized (regIds) {
                regIds.put(appId, regId);
            }
            result.putExtra("com.sec.spp.Status", 0);
            result.putExtra("RegistrationID", regId);
        }
        context.sendBroadcast(result);
    }

    @Override
    public String T(String appId) {
        synchronized (regIds) {
            return regIds.get(appId);
        }
    }

    @Override
    public boolean bP() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}

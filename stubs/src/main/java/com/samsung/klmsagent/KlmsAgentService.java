/*
 * Stand-in for the device's licence agent (com.samsung.klmsagent) in the update tool's flow: bound
 * with KLMS_UPDATE_START after the tool installs the agent's new APK, it moves its licence data
 * (nothing to move here) and calls the tool's IUpdate.startUpdate back under its own uid, as the
 * tool's state machine waits for.
 */
package com.samsung.klmsagent;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;
import org.robolectric.shadows.ShadowBinder;

public class KlmsAgentService extends Service {

    private static final String TAG = "KlmsAgentService";

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "licence update, mode " + intent.getIntExtra("com.samsung.edm.intent.extra.UPDATE", -1));
        bindService(new Intent("com.samsung.edm.intent.action.UPDATE_START").setPackage("com.sec.enterprise.knox.UpdateService"),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder tool) {
                        ShadowBinder.CallingIdentity caller = ShadowBinder.setCallingIdentityForCurrentThread(
                                ShadowBinder.CallingIdentity.newBuilder().setUid(getApplicationInfo().uid).build());
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken("com.sec.enterprise.knox.UpdateService.IUpdate");
                            tool.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                            reply.readException();
                            Log.i(TAG, "startUpdate -> " + (reply.readInt() != 0));
                        } catch (Exception e) {
                            Log.w(TAG, "startUpdate failed", e);
                        } finally {
                            ShadowBinder.setCallingIdentityForCurrentThread(caller);
                            data.recycle();
                            reply.recycle();
                            unbindService(this);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, BIND_AUTO_CREATE);
        return new Binder();
    }
}

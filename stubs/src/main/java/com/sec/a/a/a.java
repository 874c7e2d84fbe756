/*
 * Stand-in for the SPP push service's client interface under its shrunk name com.sec.a.a.a:
 * o(appId, userData) registers, T(appId) gives the registration id, bP() tells whether push is
 * available. Served by com.sec.spp.push.SppPushService; com.sec.a.a.b.e is its asInterface.
 */
package com.sec.a.a;

import android.os.IInterface;
import android.os.RemoteException;

public interface a extends IInterface {

    void o(String appId, String userData) throws RemoteException;

    String T(String appId) throws RemoteException;

    boolean bP() throws RemoteException;
}

/*
 * Stand-in for the SPP push service's binder stub under its shrunk name com.sec.a.a.b: the service
 * side extends it (com.sec.spp.push.SppPushService), e(IBinder) is asInterface. The host hands the
 * real service object to the bind (same process).
 */
package com.sec.a.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class b extends Binder implements a {

    static final String DESCRIPTOR = "com.sec.spp.push.IPushClientService";

    public b() {
        attachInterface(this, DESCRIPTOR);
    }

    /** asInterface */
    public static a e(IBinder binder) {
        IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof a ? (a) local : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

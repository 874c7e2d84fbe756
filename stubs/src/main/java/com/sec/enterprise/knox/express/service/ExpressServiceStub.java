/*
 * Stand-in for the binder stub of the express app's manager service (see IExpressService): the
 * service side extends it, the agent turns the binder it gets from the bind into the interface
 * with asInterface. The host hands the real service object to the bind (same process).
 */
package com.sec.enterprise.knox.express.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class ExpressServiceStub extends Binder implements IExpressService {

    static final String DESCRIPTOR = "com.sec.enterprise.knox.express.service.IExpressService";

    public ExpressServiceStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static IExpressService asInterface(IBinder binder) {
        IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof IExpressService ? (IExpressService) local : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

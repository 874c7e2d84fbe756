/*
 * Makes IAgentService calls across a Binder by packing arguments into a Parcel, calling transact
 * and unpacking the reply. Each method writes the interface token first and then its arguments, in
 * the order AgentServiceStub.onTransact reads them. Both parcels are recycled in finally, whether
 * the call returns or throws.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class AgentServiceProxy implements IAgentService {

    private IBinder remote;
    
    AgentServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public boolean hasPermission(String sPermission, String sPackageName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The receiving stub's enforceInterface checks this token and rejects a parcel meant
            // for another interface.
            data.writeInterfaceToken("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");

            data.writeString(sPermission);
            data.writeString(sPackageName);

            // FIRST_CALL_TRANSACTION selects hasPermission in the stub's switch; flags 0 make this
            // a blocking call that waits for the reply.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();

            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public Location getLastKnownLocation(String sProviderName) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");

            data.writeString(sProviderName);
            // FIRST_CALL_TRANSACTION + 1 must stay paired with the stub's getLastKnownLocation
            // case.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);

            reply.readException();

            Location location = null;
            // A leading int marks presence: 0 means the service returned null, and any other value
            // means a Location parcel follows.
            if(reply.readInt() != 0)
                location = Location.CREATOR.createFromParcel(reply);

            return location;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

}

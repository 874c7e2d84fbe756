/*
 * Handles IAgentService calls on the service side. onTransact decodes each incoming parcel by its
 * transaction code, calls the subclass's hasPermission or getLastKnownLocation, and writes the
 * reply in the layout AgentServiceProxy reads. asInterface gives a caller an IAgentService for a
 * binder, either the local object or a proxy around it.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class AgentServiceStub extends Binder implements IAgentService {

    /**
     * A null binder yields null. If queryLocalInterface returns an IAgentService, that object is
     * used directly with no parceling; otherwise the binder is wrapped in AgentServiceProxy.
     */
    public static IAgentService asInterface(IBinder iBinder) {
        IAgentService service;

        if (iBinder == null) {
            service = null;
        } else {
            IInterface owner = iBinder.queryLocalInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");

            if (owner == null || !(owner instanceof IAgentService)) {
                service = new AgentServiceProxy(iBinder);
            } else {
                service = (IAgentService) owner;
            }
        }

        return service;
    }

    @Override
    public boolean onTransact(int iCode, Parcel dataIn, Parcel dataOut, int iFlags) throws RemoteException {
        boolean result;

        switch(iCode) {
            case IBinder.FIRST_CALL_TRANSACTION:
                // Throws SecurityException unless the parcel starts with this descriptor, as the
                // proxy writes it.
                dataIn.enforceInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");

                // Java evaluates arguments left to right, so the first readString is the
                // permission and the second is the package name, which matches the proxy's write
                // order.
                boolean hasPermission = hasPermission(dataIn.readString(), dataIn.readString());

                // This must come before the result, so that the proxy's readException finds the
                // no-exception marker ahead of the int.
                dataOut.writeNoException();

                dataOut.writeInt(hasPermission ? 1 : 0);

                result = true;
                break;
            case IBinder.FIRST_CALL_TRANSACTION + 1:
                dataIn.enforceInterface("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");

                Location location = getLastKnownLocation(dataIn.readString());

                dataOut.writeNoException();

                // The presence flag is 1 followed by the Location, or 0 alone for null.
                if(location != null) {
                    dataOut.writeInt(1);
                    location.writeToParcel(dataOut, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    dataOut.writeInt(0);
                }

                result = true;
                break;
            // The reply is the descriptor string.
            case IBinder.INTERFACE_TRANSACTION:
                dataOut.writeString("com.sec.enterprise.knox.cloudmdm.smdms.agent.AgentService");
                result = true;
                break;
            default:
                // Codes other than these go to Binder's default handling.
                result = super.onTransact(iCode, dataIn, dataOut, iFlags);
                break;
        }

        return result;
    }
}

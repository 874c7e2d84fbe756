/*
 * Declares the two calls the agent service exposes over Binder; AgentServiceStub implements the
 * receiving side and AgentServiceProxy the calling side.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAgentService extends IInterface {

    public boolean hasPermission(String sPermission, String sPackageName) throws RemoteException;

    public Location getLastKnownLocation(String sProviderName) throws RemoteException;
}

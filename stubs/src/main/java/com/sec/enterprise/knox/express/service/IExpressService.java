/*
 * Stand-in for the interface of the express app's manager service (package
 * com.sec.enterprise.knox.express, action
 * com.sec.enterprise.knox.express.intent.action.MY_KNOX_MANAGER_SERVICE), as the agent calls it
 * (MigrationEngine, MyKnoxUtils). See ExpressServiceStub and ExpressService.
 */
package com.sec.enterprise.knox.express.service;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

public interface IExpressService extends IInterface {

    boolean remoteInstall(String apkPath) throws RemoteException;

    boolean remoteUninstall(String packageName) throws RemoteException;

    /** mode is "GET_LAST" or "GET_UPDATE". */
    Location getLocation(String mode) throws RemoteException;
}

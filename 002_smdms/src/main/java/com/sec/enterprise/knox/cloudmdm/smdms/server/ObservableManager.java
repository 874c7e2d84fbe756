/*
 * Fans results out to a deduplicated list of NetworkOperationListener observers, and exposes a
 * list of active operations that operationInProgress checks.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ObservableManager {

    /**
     * Copy-on-write, so each notify loop walks a snapshot and an observer that adds or removes
     * observers during its callback does not break the loop.
     */
    protected List<NetworkOperationListener> observers = new CopyOnWriteArrayList<NetworkOperationListener>();

    protected List<NetworkOperation> activeNetworkOperations = new ArrayList<NetworkOperation>();

    public void addObserver(NetworkOperationListener listener) {
        if (!observers.contains(listener)) observers.add(listener);
    }

    public void removeObserver(NetworkOperationListener listener) {
        if (observers.contains(listener)) observers.remove(listener);
    }

    public boolean operationInProgress() {
        return activeNetworkOperations.size() > 0;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in
     * operationInProgress.
     */
    public List<NetworkOperation> getActiveOperations() {
        return activeNetworkOperations;
    }

    public void notifyObservers(Enum<?> e) {
        for (NetworkOperationListener observer : observers)
            observer.onPropertyChange(e);
    }

    public void notifyObservers(NetworkOperation networkOperation, NetworkOperation.ReturnCode status, int errorCode) {
        for (NetworkOperationListener observer : observers) {
            // Any status other than SUCCESS goes to the failure callback with the status and code;
            // on success errorCode is dropped.
            if (status == NetworkOperation.ReturnCode.SUCCESS) {
                observer.onNetworkOperationSuccess(networkOperation);
            } else {
            	observer.onNetworkOperationFailure(networkOperation, status, errorCode);
            }
        }

    }
}

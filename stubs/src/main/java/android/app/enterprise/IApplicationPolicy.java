/*
 * Stand-in for the vendor platform's "application_policy" service interface. The host has no such
 * service in its ServiceManager, so Stub.asInterface hands back this process's service, which
 * acts on the one device-wide ApplicationPolicy state for the admin the ContextInfo names.
 */
package android.app.enterprise;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface IApplicationPolicy extends IInterface {

    void setApplicationUninstallationDisabled(ContextInfo contextInfo, String packageName, boolean disabled)
            throws RemoteException;

    boolean addPackagesToForceStopBlackList(ContextInfo contextInfo, List<String> packages) throws RemoteException;

    boolean removePackagesFromForceStopBlackList(ContextInfo contextInfo, List<String> packages)
            throws RemoteException;

    boolean addPackagesToClearDataBlackList(ContextInfo contextInfo, List<String> packages) throws RemoteException;

    boolean removePackagesFromClearDataBlackList(ContextInfo contextInfo, List<String> packages)
            throws RemoteException;

    abstract class Stub extends Binder implements IApplicationPolicy {

        private static final String DESCRIPTOR = "android.app.enterprise.IApplicationPolicy";
        private static Stub service;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local interface of obj, or this process's service when obj is null or foreign. */
        public static IApplicationPolicy asInterface(IBinder obj) {
            // Unlike AIDL-generated stubs, whose asInterface returns null for a null binder and
            // wraps a foreign binder in a proxy that calls across processes, this stub never
            // returns null and never makes a proxy: it falls back to one shared in-process
            // Service.
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IApplicationPolicy) {
                return (IApplicationPolicy) local;
            }
            synchronized (Stub.class) {
                if (service == null) {
                    service = new Service();
                }
                return service;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    final class Service extends Stub {

        private static ApplicationPolicy policy(ContextInfo contextInfo) {
            return new ApplicationPolicy(null, contextInfo);
        }

        @Override
        public void setApplicationUninstallationDisabled(ContextInfo contextInfo, String packageName,
                boolean disabled) {
            if (disabled) {
                policy(contextInfo).setApplicationUninstallationDisabled(packageName);
            } else {
                policy(contextInfo).setApplicationUninstallationEnabled(packageName);
            }
        }

        @Override
        public boolean addPackagesToForceStopBlackList(ContextInfo contextInfo, List<String> packages) {
            return policy(contextInfo).addPackagesToForceStopBlackList(packages);
        }

        @Override
        public boolean removePackagesFromForceStopBlackList(ContextInfo contextInfo, List<String> packages) {
            return policy(contextInfo).removePackagesFromForceStopBlackList(packages);
        }

        @Override
        public boolean addPackagesToClearDataBlackList(ContextInfo contextInfo, List<String> packages) {
            return policy(contextInfo).addPackagesToClearDataBlackList(packages);
        }

        @Override
        public boolean removePackagesFromClearDataBlackList(ContextInfo contextInfo, List<String> packages) {
            return policy(contextInfo).removePackagesFromClearDataBlackList(packages);
        }
    }
}

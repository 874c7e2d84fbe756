/*
 * Stand-in for the vendor platform's container manager. The containers are the persona ids
 * (android.os.PersonaManager); configuration types are kept for the device, the latest type
 * added for a container being the one it has. A container's policies are the enterprise device
 * manager's, acting in that container.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BasePasswordPolicy;
import android.app.enterprise.ContextInfo;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.os.PersonaManager;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

public class KnoxContainerManager {

    private static final String TAG = "KnoxContainerManager";
    private static final List<KnoxConfigurationType> configurationTypes = new ArrayList<KnoxConfigurationType>();

    private final EnterpriseDeviceManager containerEdm;

    public KnoxContainerManager(Context context, ContextInfo contextInfo) {
        containerEdm = new EnterpriseDeviceManager(context, contextInfo, null);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return containerEdm.getApplicationPolicy();
    }

    public BasePasswordPolicy getBasePasswordPolicy() {
        return containerEdm.getBasePasswordPolicy();
    }

    public static List<Integer> getContainers() {
        List<Integer> containers = new ArrayList<Integer>();
        for (int id : new PersonaManager(RuntimeEnvironment.getApplication()).getPersonaIds()) {
            containers.add(id);
        }
        return containers;
    }

    /** The configuration type of the container, or null when it has none. */
    public static KnoxConfigurationType getConfigurationType(int containerId) {
        synchronized (configurationTypes) {
            for (int i = configurationTypes.size() - 1; i >= 0; i--) {
                if (configurationTypes.get(i).appliesTo(containerId)) {
                    return configurationTypes.get(i);
                }
            }
        }
        return null;
    }

    /** Adds a named type; false when the name is missing or already taken. */
    public static boolean addConfigurationType(Context context, ContextInfo contextInfo, KnoxConfigurationType type) {
        synchronized (configurationTypes) {
            if (type == null || type.getName() == null) {
                return false;
            }
            for (KnoxConfigurationType existing : configurationTypes) {
                if (existing.getName().equals(type.getName())) {
                    return false;
                }
            }
            configurationTypes.add(type);
        }
        Log.i(TAG, "configuration type " + type.getName() + " added by " + contextInfo);
        return true;
    }

    /** Uninstalls the calling app, as its own admin's application policy allows. */
    public static boolean doSelfUninstall() {
        Context app = RuntimeEnvironment.getApplication();
        return new EnterpriseDeviceManager(app).getApplicationPolicy().uninstallApplication(app.getPackageName(), false);
    }
}

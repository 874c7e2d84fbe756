/*
 * Stand-in for the vendor platform's Knox manager: the Knox SDK level of the platform (the newest
 * level the code names, 2.3) and the managers it hands out for the admin its ContextInfo names.
 */
package com.sec.enterprise.knox;

import android.app.enterprise.ContextInfo;
import android.content.Context;
import android.os.Process;
import com.sec.enterprise.knox.ccm.ClientCertificateManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {

    public enum EnterpriseKnoxSdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_NONE("0"),
        KNOX_ENTERPRISE_SDK_VERSION_1_0("1.0"),
        KNOX_ENTERPRISE_SDK_VERSION_1_0_1("1.0.1"),
        KNOX_ENTERPRISE_SDK_VERSION_1_0_2("1.0.2"),
        KNOX_ENTERPRISE_SDK_VERSION_1_1_0("1.1.0"),
        KNOX_ENTERPRISE_SDK_VERSION_1_2_0("1.2.0"),
        KNOX_ENTERPRISE_SDK_VERSION_2_0("2.0"),
        KNOX_ENTERPRISE_SDK_VERSION_2_1("2.1"),
        KNOX_ENTERPRISE_SDK_VERSION_2_2("2.2"),
        KNOX_ENTERPRISE_SDK_VERSION_2_3("2.3");

        private final String internalVersion;

        EnterpriseKnoxSdkVersion(String internalVersion) {
            this.internalVersion = internalVersion;
        }

        /** The level as dotted numbers, e.g. "2.3". */
        public String getInternalVersion() {
            return internalVersion;
        }
    }

    private static EnterpriseKnoxManager instance;

    private final ContextInfo contextInfo;

    private EnterpriseKnoxManager(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    /** The manager acting for the calling app. */
    public static synchronized EnterpriseKnoxManager getInstance() {
        if (instance == null) {
            instance = new EnterpriseKnoxManager(new ContextInfo(Process.myUid()));
        }
        return instance;
    }

    /** A manager acting for the admin contextInfo names. */
    public static EnterpriseKnoxManager createInstance(ContextInfo contextInfo) {
        return new EnterpriseKnoxManager(contextInfo);
    }

    public EnterpriseKnoxSdkVersion getVersion() {
        EnterpriseKnoxSdkVersion[] levels = EnterpriseKnoxSdkVersion.values();
        return levels[levels.length - 1];
    }

    public KnoxContainerManager getKnoxContainerManager(Context context, ContextInfo containerContextInfo) {
        return new KnoxContainerManager(context, containerContextInfo);
    }

    /** The container's manager, acting for this manager's admin. */
    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return new KnoxContainerManager(context, new ContextInfo(contextInfo.mCallerUid, containerId));
    }

    public ClientCertificateManager getClientCertificateManagerPolicy(Context context) {
        return new ClientCertificateManager(context);
    }
}

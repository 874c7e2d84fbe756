/*
 * Stand-in for the vendor platform's client certificate manager (CCM), obtained through
 * EnterpriseKnoxManager.getClientCertificateManagerPolicy(context). The device keeps one CCM
 * state: the profile set and the packages exempt from it. No certificate is installed through CCM
 * on this host (nothing calls an install), so there is no default certificate alias.
 */
package com.sec.enterprise.knox.ccm;

import android.content.Context;
import java.util.HashSet;
import java.util.Set;

public class ClientCertificateManager {

    private static CCMProfile profile;
    private static final Set<String> exemptPackages = new HashSet<String>();

    public ClientCertificateManager(Context context) {
    }

    public boolean setCCMProfile(CCMProfile ccmProfile) {
        synchronized (exemptPackages) {
            profile = ccmProfile;
            return ccmProfile != null;
        }
    }

    /** Exempts the package from the profile; needs a profile set and a package name. */
    public boolean addPackageToExemptList(String packageName) {
        synchronized (exemptPackages) {
            if (profile == null || packageName == null || packageName.isEmpty()) {
                return false;
            }
            exemptPackages.add(packageName);
            return true;
        }
    }

    /** The alias of the default certificate installed through CCM: none on this host. */
    public String getDefaultCertificateAlias() {
        return null;
    }
}

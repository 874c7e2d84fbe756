/*
 * Stand-in for the vendor platform's password policy (EnterpriseDeviceManager.getPasswordPolicy()):
 * whether each kind of biometric authentication is allowed, kept per user (container). Allowed
 * until an admin disallows it.
 */
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

public class PasswordPolicy {

    private static final Map<String, Boolean> biometricEnabled = new HashMap<String, Boolean>();

    private final ContextInfo contextInfo;

    PasswordPolicy(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    public boolean setBiometricAuthenticationEnabled(int biometricType, boolean enabled) {
        synchronized (biometricEnabled) {
            biometricEnabled.put(key(biometricType), enabled);
        }
        return true;
    }

    public boolean isBiometricAuthenticationEnabled(int biometricType) {
        synchronized (biometricEnabled) {
            Boolean enabled = biometricEnabled.get(key(biometricType));
            return enabled == null || enabled;
        }
    }

    private String key(int biometricType) {
        return contextInfo.mContainerId + ":" + biometricType;
    }
}

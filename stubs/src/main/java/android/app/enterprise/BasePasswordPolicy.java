/*
 * Stand-in for the vendor platform's base password policy (EnterpriseDeviceManager
 * .getBasePasswordPolicy(), KnoxContainerManager.getBasePasswordPolicy()): the password settings
 * each admin component set, kept per user (container) and component. A setting never set reads 0.
 */
package android.app.enterprise;

import android.content.ComponentName;
import java.util.HashMap;
import java.util.Map;

public class BasePasswordPolicy {

    private static final Map<String, Long> settings = new HashMap<String, Long>();

    private final ContextInfo contextInfo;

    BasePasswordPolicy(ContextInfo contextInfo) {
        this.contextInfo = contextInfo;
    }

    public int getPasswordQuality(ComponentName admin) {
        return (int) get(admin, "quality");
    }

    public void setPasswordQuality(ComponentName admin, int value) {
        set(admin, "quality", value);
    }

    public int getPasswordMinimumUpperCase(ComponentName admin) {
        return (int) get(admin, "minUpperCase");
    }

    public void setPasswordMinimumUpperCase(ComponentName admin, int value) {
        set(admin, "minUpperCase", value);
    }

    public int getPasswordMinimumLowerCase(ComponentName admin) {
        return (int) get(admin, "minLowerCase");
    }

    public void setPasswordMinimumLowerCase(ComponentName admin, int value) {
        set(admin, "minLowerCase", value);
    }

    public int getPasswordMinimumSymbols(ComponentName admin) {
        return (int) get(admin, "minSymbols");
    }

    public void setPasswordMinimumSymbols(ComponentName admin, int value) {
        set(admin, "minSymbols", value);
    }

    public int getPasswordMinimumNumeric(ComponentName admin) {
        return (int) get(admin, "minNumeric");
    }

    public void setPasswordMinimumNumeric(ComponentName admin, int value) {
        set(admin, "minNumeric", value);
    }

    public int getPasswordMinimumNonLetter(ComponentName admin) {
        return (int) get(admin, "minNonLetter");
    }

    public void setPasswordMinimumNonLetter(ComponentName admin, int value) {
        set(admin, "minNonLetter", value);
    }

    public int getPasswordMinimumLetters(ComponentName admin) {
        return (int) get(admin, "minLetters");
    }

    public void setPasswordMinimumLetters(ComponentName admin, int value) {
        set(admin, "minLetters", value);
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        return (int) get(admin, "minLength");
    }

    public void setPasswordMinimumLength(ComponentName admin, int value) {
        set(admin, "minLength", value);
    }

    public int getPasswordHistoryLength(ComponentName admin) {
        return (int) get(admin, "historyLength");
    }

    public void setPasswordHistoryLength(ComponentName admin, int value) {
        set(admin, "historyLength", value);
    }

    public int getMaximumFailedPasswordsForWipe(ComponentName admin) {
        return (int) get(admin, "maxFailedForWipe");
    }

    public void setMaximumFailedPasswordsForWipe(ComponentName admin, int value) {
        set(admin, "maxFailedForWipe", value);
    }

    public long getMaximumTimeToLock(ComponentName admin) {
        return get(admin, "maxTimeToLock");
    }

    public void setMaximumTimeToLock(ComponentName admin, long value) {
        set(admin, "maxTimeToLock", value);
    }

    public long getPasswordExpirationTimeout(ComponentName admin) {
        return get(admin, "expirationTimeout");
    }

    public void setPasswordExpirationTimeout(ComponentName admin, long value) {
        set(admin, "expirationTimeout", value);
    }

    private String key(ComponentName admin, String setting) {
        return contextInfo.mContainerId + "/" + admin.flattenToString() + "/" + setting;
    }

    private long get(ComponentName admin, String setting) {
        synchronized (settings) {
            Long value = settings.get(key(admin, setting));
            return value == null ? 0 : value;
        }
    }

    private void set(ComponentName admin, String setting, long value) {
        synchronized (settings) {
            settings.put(key(admin, setting), value);
        }
    }
}

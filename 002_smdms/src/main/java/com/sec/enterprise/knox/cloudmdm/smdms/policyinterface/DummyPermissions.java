package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

/**
 * Permissions requested for the dummy parent admin. No caller reads them, so none is listed.
 */
public class DummyPermissions {

    public static String[] getAllPermissions() {
        return new String[0];
    }
}

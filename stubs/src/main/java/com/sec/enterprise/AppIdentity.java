/*
 * Stand-in for the vendor platform's application identity, handed to
 * ApplicationPolicy.applyRuntimePermissions by the agent (PermissionManager).
 */
package com.sec.enterprise;

public class AppIdentity {

    private String packageName;

    public AppIdentity() {
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}

/*
 * Holds one shared MDMManager, created when this class is first initialized.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

class InstanceHolder {
    static final MDMManager sharedInstance = new MDMManager();
}

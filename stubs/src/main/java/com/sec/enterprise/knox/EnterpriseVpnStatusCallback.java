/*
 * Stand-in for the vendor platform's VPN status callback: the agent's script API
 * (CallbackUtils.createEnterpriseVpnStatusCallback) subclasses it and hands it to a VPN policy,
 * which calls updateStatus when a VPN connection changes state.
 */
package com.sec.enterprise.knox;

public abstract class EnterpriseVpnStatusCallback {

    public abstract void updateStatus(String vpnName, int vpnType, String status);
}

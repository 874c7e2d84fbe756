/*
 * Callback contract for network operations: a success notice, a failure notice with an agent
 * return code and response code, and a method mapping one enum key to another.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;

public interface NetworkOperationListener {

	void onNetworkOperationSuccess(NetworkOperation operation);

	void onNetworkOperationFailure(NetworkOperation operation,
			ReturnCode agentReturnCode, int responseCode);
	
	public abstract Enum<?> onPropertyChange(Enum<?> key);
}

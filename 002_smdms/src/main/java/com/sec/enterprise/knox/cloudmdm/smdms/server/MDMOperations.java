package com.sec.enterprise.knox.cloudmdm.smdms.server;

public interface MDMOperations {
	/**
	 * Distinct from NetworkOperation, though GET_DEVICE and UPDATE_DEVICE share its value names.
	 */
	public enum Property {
        DEVICE,
        POLICY,
		GET_DEVICE,
        UPDATE_DEVICE
    }
}

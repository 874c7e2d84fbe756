package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json.PolicyReport;

/**
 * Implementations receive a report after policies have been applied for an app instance.
 */
public interface PolicyListener {

	/**
	 * Invoked with the report of applied policies.
	 *
	 * @param appInstanceIdentifier
	 *            app instance id
	 * @param id
	 *            id of the applied policies
	 * @param policyReport
	 *            report of the applied policies
	 */
	void onPoliciesApplied(String appInstanceIdentifier, String id,
			PolicyReport policyReport);
}

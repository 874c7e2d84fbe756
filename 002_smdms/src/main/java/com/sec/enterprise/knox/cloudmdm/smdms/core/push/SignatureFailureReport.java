/*
 * Posted by ApplyPoliciesThread when any policy signature fails verification. Its run sends an
 * ERROR report with ERROR_20000, the same code as the malformed-policy report, for the starting
 * processor's profile id and device id.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;

class SignatureFailureReport implements Runnable {
    final ApplyPoliciesThread owner;

    SignatureFailureReport(ApplyPoliciesThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MDMManager.getInstance().postReport(owner.owner.mContext, owner.owner.profile.getId(),
                owner.owner.profile.getDeviceId(), ServerConstants.REPORT_TYPE.ERROR, "Error Report",
                ServerConstants.REPORT_ERROR_CODES.ERROR_20000.toString(), "Signature Verification of Policy File Failed");
        
    }
}

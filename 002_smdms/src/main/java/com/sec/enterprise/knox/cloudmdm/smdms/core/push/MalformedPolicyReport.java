/*
 * Posted by ApplyPoliciesThread when a policy script fails to apply. Its run sends an ERROR
 * report, code ERROR_20000, using the context, profile id and device id of the processor behind
 * that thread.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerConstants;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;

class MalformedPolicyReport implements Runnable {
    final ApplyPoliciesThread owner;

    MalformedPolicyReport(ApplyPoliciesThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MDMManager.getInstance().postReport(owner.owner.mContext, owner.owner.profile.getId(),
                owner.owner.profile.getDeviceId(), ServerConstants.REPORT_TYPE.ERROR, "Error Report",
                ServerConstants.REPORT_ERROR_CODES.ERROR_20000.toString(), "Malformed JSON Policy Request");
        
    }
}

/*
 * Checks and then applies a fetched batch of policy scripts on its own thread, for the
 * PolicyUpdateProcessor that starts it. All signatures are checked first. Only if every one passes
 * are the scripts run in order through the owner's script handler, and the run stops at the first
 * script that fails. On either kind of failure it posts an error report to a private handler
 * thread, sets the shared static policyFailed flag and calls the owner's completion listener; the
 * success path does none of these. It reads the owner's securityModule, profile,
 * mPolicyScriptHandler and completionListener, so these must be set before start.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.os.Handler;
import android.os.HandlerThread;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.PolicyManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.PolicyContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.PolicyInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

class ApplyPoliciesThread extends Thread {
    private final PolicyContainer policyContainer;
    final PolicyUpdateProcessor owner;

    ApplyPoliciesThread(PolicyUpdateProcessor owner, String threadName,
            PolicyContainer policyContainer) {
        super(threadName);
        this.owner = owner;
        this.policyContainer = policyContainer;
    }

    @Override
    public void run() {
        Logger.debug(PolicyUpdateProcessor.TAG, "@APPLYTHREAD:run");
        // The report is posted to this handler thread rather than sent inline. quitSafely at the
        // end still delivers a report that has already been posted before the looper stops.
        HandlerThread thread = new HandlerThread("Mini Post Thread");
        thread.start();
        Handler mProfileHandler = new Handler(thread.getLooper());
        Logger.debug(PolicyUpdateProcessor.TAG,
                "onNetworkOperationSuccess, Case : GET_POLICIES, verifying policies.. size : "
                        + policyContainer.getElements().size());

        /** check signature.. if verified, execute policyRequest **/

        boolean verified = true;

        for (int i = 0; i < policyContainer.getElements().size(); i++) {
            PolicyInfo policyInfo = policyContainer.getElements().get(i);
            String policyContent = policyInfo.getContent();
            String policyContentSig = policyInfo.getSignature();
            // Once verified is false, && short-circuits and checkCertificate is skipped for the
            // remaining elements. For example, with three policies where #0 fails, the log shows
            // false for #0, #1 and #2, but only one check ran.
            verified = (verified && owner.securityModule.checkCertificate(policyContent,
                    policyContentSig, owner.profile.getId())) ? true : false;
            Logger.debug(PolicyUpdateProcessor.TAG, "verification #" + i + "->" + verified);
        }

        if (verified) {
            Logger.debug(PolicyUpdateProcessor.TAG,
                    "onNetworkOperationSuccess, Case : GET_POLICIES, all signatures verified. Now applying policies..");

            /** apply policies **/

            boolean applied = true;

            for (int i = 0; i < policyContainer.getElements().size(); i++) {
                PolicyInfo policyInfo = policyContainer.getElements().get(i);
                String policyContent = policyInfo.getContent();
                // These static PolicyManager fields are overwritten for each policy, so during
                // applyPolicyScript they hold the name and description of the script being run.
                PolicyManager.NAME = policyInfo.getName();
                PolicyManager.DESCRIPTION = policyInfo.getDescription();

                // Before every script, the most recently constructed PolicyUpdateProcessor is
                // registered as the handler's listener.
                owner.mPolicyScriptHandler.setPolicyListener(PolicyUpdateProcessor.instance);
                // && binds tighter than ?:, so this reads (applied && applyPolicyScript(...)).
                // Together with the break below, no script after the first failure is run.
                applied = applied
                        && owner.mPolicyScriptHandler.applyPolicyScript(policyContent) ? true
                        : false;
                Logger.debug(PolicyUpdateProcessor.TAG, "apply result #" + i + "->" + applied);
                if (!applied) {
                    break;
                }
            }

            if (!applied) {
                Logger.debug(PolicyUpdateProcessor.TAG,
                        "onNetworkOperationSuccess, Case : GET_POLICIES, apply policy script failed");
                mProfileHandler.post(new MalformedPolicyReport(this));
                // The flag is written before onComplete, and the owner reads it after joining this
                // thread.
                PolicyUpdateProcessor.policyFailed = true;
                owner.completionListener.onComplete();
            }
        } else {
            Logger.debug(PolicyUpdateProcessor.TAG,
                    "onNetworkOperationSuccess, Case : GET_POLICIES, signature verification failed!");
            mProfileHandler.post(new SignatureFailureReport(this));
            PolicyUpdateProcessor.policyFailed = true;
            owner.completionListener.onComplete();
            
        }
        thread.quitSafely();
    }
}

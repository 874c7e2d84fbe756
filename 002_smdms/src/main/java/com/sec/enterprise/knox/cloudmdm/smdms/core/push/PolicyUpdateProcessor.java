/*
 * Fetches policies from the MDM server for a push message, hands them to an ApplyPoliciesThread
 * and signals completion through its completion listener. handleProfile registers it as an
 * MDMManager observer, picks the script handler for the profile's management service and requests
 * policies. The network callbacks then remove the observer and either start the apply thread or
 * finish at once. While MyKnox enrollment is being finalized, a successful fetch blocks until the
 * scripts are applied, then either stops the finalize service or uninstalls the agent depending on
 * the outcome. A failed fetch in that state is retried or leads to unenrollment.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentReceiverAlarm;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentSelfUninstallerReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.PolicyListener;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json.PolicyReport;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSService;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.PolicyScriptHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.MyKnoxUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.PolicyContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class PolicyUpdateProcessor extends PushMessageProcessor implements PolicyListener,
        NetworkOperationListener {
    /**
     * ApplyPoliciesThread also logs under this tag, so both classes share it.
     */
    static final String TAG = "[" + UserHandle.myUserId() + "]["
            + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:UpdatePolicyProcessor";
    /**
     * Each constructor call overwrites this with the newest processor. ApplyPoliciesThread
     * registers it as the script handler's listener.
     */
    static PolicyUpdateProcessor instance = null;
    /**
     * Shared with ApplyPoliciesThread, which writes true on a verification or apply failure. It is
     * reset at the start of every GET_POLICIES success.
     */
    static boolean policyFailed = false; //check if fetch policy is a failure or not
    
    AdminManager adminManager = AdminManager.getInstance();
    CloudMDMSecurity securityModule = UMCJSAgentApp.getInstance().getSecurityModule();
    /**
     * Null until handleProfile assigns it, which happens before the policy request; the apply
     * thread reads it.
     */
    PolicyScriptHandler mPolicyScriptHandler;

    public PolicyUpdateProcessor(Context context) {
        super(context);
        instance = this;
    }

    @Override
    public void onNetworkOperationSuccess(NetworkOperation operation) {
        switch (operation) {
            case GET_POLICIES:
                Logger.debug(TAG, "onNetworkOperationSuccess, Case : GET_POLICIES");

                /**
                 *
                 * fetched policies are stored in PolicyContainer now. deploy
                 * each policy that's been fetched..
                 */
                Logger.debug(TAG,
                        "onNetworkOperationSuccess, Case : GET_POLICIES, now removing observer");
                // Undoes the addObserver made in handleProfile.
                MDMManager.getInstance().removeObserver(this);
                PolicyContainer policyContainer = MDMManager.getInstance().getPolicyContainer();
                // Stays null on the three early-exit branches below, and the MyKnox wait uses that
                // to skip join.
                ApplyPoliciesThread applyThread = null;
                // Each fetch starts with no failure; only this fetch's apply thread may set it.
                policyFailed = false;
                // A null container, a null element list and an empty list each end the push
                // message at once, without starting the apply thread.
                if (policyContainer == null) {
                    Logger.debug(TAG,
                            "onNetworkOperationSuccess, Case : GET_POLICIES : policy content is null");
                    completionListener.onComplete();
                } else if (policyContainer.getElements() == null) {
                    Logger.debug(TAG,
                            "onNetworkOperationSuccess, Case : GET_POLICIES : policy content.elements is null");
                    completionListener.onComplete();
                } else if (policyContainer.getElements().size() > 0) {
                    applyThread = new ApplyPoliciesThread(this, "APPLYTHREAD",
                            policyContainer);
                    // The apply thread calls onComplete itself only when verification or applying
                    // fails.
                    applyThread.start();
                } else {
                    Logger.debug(TAG,
                            "onNetworkOperationSuccess, Case : GET_POLICIES : skipping request due to empty elements");
                    completionListener.onComplete();
                }

                // MyKnox: while finalizing enrollment, wait until the policies are applied
                if (UMCJSAgentApp.isMyKnox && UMCJSAgentReceiver.isFinalizingEnrollment()) {
                    UMCJSAgentReceiverAlarm.stop();
                    UMCJSAgentReceiver.clearFinalizingEnrollment();
                    if (applyThread != null) {
                        try {
                            Logger.debug(TAG,
                                    "onNetworkOperationSuccess, Case : GET_POLICIES : MyKNOX wait for applyThread");
                            // join blocks this callback until verification and applying finish. It
                            // also makes the thread's write to policyFailed visible here.
                            applyThread.join();
                            Logger.debug(TAG,
                                    "onNetworkOperationSuccess, Case : GET_POLICIES : MyKNOX applyThread join done");
                        } catch (InterruptedException e) {
                            // If interrupted, the wait ends early and policyFailed is read as it
                            // stands at that moment.
                            e.printStackTrace();
                        }
                    }
                    // With no apply thread, policyFailed stays false.
                    if (policyFailed) {
                        Logger.debug(TAG,
                                "onNetworkOperationSuccess, Case : GET_POLICIES : policy error :(");
                        Logger.debug(TAG, "Will do self clean up in MyKNOX case. Reason: default policy failure when finalizing enrollment");
                        // A failed default policy during finalizing ends enrollment: the creation
                        // UI is stopped and the agent uninstalls itself.
                        MyKnoxUtils.stopWSCreationUIofMKEF(6);
                        UMCJSAgentSelfUninstallerReceiver.doSelfUninstall(UMCJSAgentApp.getInstance().getApplicationContext());
                    } else {
                        // On success, only the finalize-enrollment service is stopped.
                        JSService.stopService(UMCJSAgentApp.getInstance()
                                .getApplicationContext(), "finalizeEnrollment_service", false);
                    }

                }
                break;
            case POLICY_REPORT:
                Logger.debug(TAG, "onNetworkOperationSuccess - POLICY_REPORT case");
                // A POLICY_REPORT success only unregisters the observer and finishes the push
                // message.
                MDMManager.getInstance().removeObserver(this);
                Logger.debug(TAG, "onNetworkOperationSuccess - POLICY_REPORT case - remove push message");
                completionListener.onComplete();
                break;
            default:
                Logger.error(TAG, "Unhandled Operation: " + operation.toString());
                break;
        }
    }

    @Override
    public void onNetworkOperationFailure(NetworkOperation operation, ReturnCode code, int responseCode) {
        switch (operation) {
            case GET_POLICIES:
                Logger.debug(TAG, "onNetworkOperationFailure -  remove push message");
                MDMManager.getInstance().removeObserver(this);
                // onComplete runs before the retry decision below, so this push message ends even
                // when a new fetch is started.
                completionListener.onComplete();
                if (UMCJSAgentApp.isMyKnox && UMCJSAgentReceiver.isFinalizingEnrollment()) {
                    Logger.debug(TAG,
                            "@onNetworkOperationFailure - currently is in finalizing enrollment phase !!");
                    // The retry limit is decided by UMCJSAgentReceiver; each retry starts a fresh
                    // default-policy fetch.
                    if (UMCJSAgentReceiver.getInstance().canRetryPolicyFetch()) {
                        Logger.debug(TAG,
                                "@onNetworkOperationFailure - Fetching default policy again!");
                        UMCJSAgentReceiver.getInstance().doDefaultPolicyFetch();
                    } else {
                        Logger.debug(TAG,
                                "@onNetworkOperationFailure - No more retries! MAX retry reached!");
                        // Once retries run out, the finalizing state is cleared and the finalize
                        // service is stopped, whether or not unenrollment follows.
                        UMCJSAgentReceiver.clearFinalizingEnrollment();
                        // During migration the agent stays enrolled even though no policy was
                        // fetched.
                        if(UMCJSAgentReceiver.migrating) {
                            Logger.debug(TAG,
                                    "@onNetworkOperationFailure - max retry, but will not unenroll due to migration");
                        } else {
                            MyKnoxUtils.stopWSCreationUIofMKEF(4);
                            Logger.debug(TAG,
                                    "@onNetworkOperationFailure - failed to get default policy! - do unenrollment");
                            UMCJSAgentSelfUninstallerReceiver.simulateUnenrollPush();
                        }
                        JSService.stopService(UMCJSAgentApp.getInstance()
                                .getApplicationContext(), "finalizeEnrollment_service", false);
                    }

                }
                break;
            default:
                Logger.error(TAG, "Unhandled Operation: " + operation.toString());
                break;
        }
    }

    @Override
    public Enum<?> onPropertyChange(Enum<?> value) {
        // Property changes are ignored; null is returned for every value.
        return null;
    }

    @Override
    public synchronized void handleProfile(Profile profile) {
        boolean proceedOperation = false;

        // In MyKnox, uninstall self if MKEF is no longer installed
        if (UMCJSAgentApp.isMyKnox) {
            // If the package is missing, the agent uninstalls itself, and no observer is
            // registered and no fetch is requested.
            if (UMCJSAgentSelfUninstallerReceiver.isPackageExisted(UMCJSAgentApp.getInstance().getApplicationContext(), 
                    UMCJSAgentSelfUninstallerReceiver.MY_KNOX_EXPRESS_PACKAGE_NAME)) {
                Logger.debug(TAG, "@processPushMessage - MKEF is still there. Proceed as normal.");
                proceedOperation = true;
            } else {
                Logger.debug(TAG, "@processPushMessage - MKEF does not exist! Do self uninstall!");
                UMCJSAgentSelfUninstallerReceiver.doSelfUninstall(mContext);
            }
        } else {
            proceedOperation = true;
        }

        if (proceedOperation) {
            // The observer is added before the request is made, and both network callbacks remove
            // it again.
            MDMManager.getInstance().addObserver(this);
            MDMManager.getInstance().setUrl(this.profile.getManagementService());
            // Both the URL and the script handler come from the same management service, so the
            // apply thread runs scripts through the handler for the server the policies were
            // requested from.
            mPolicyScriptHandler = adminManager.getPolicyScriptHandler(this.profile
                    .getManagementService());
            MDMManager.getInstance().getPolicies(mContext, this.profile.getId(), this.profile.getDeviceId(),
                    this.profile.getEmail());
        }
    }

    /**
     * Called after a set of policies has been applied. No report is posted
     * to the server; the push message is removed.
     */
    @Override
    public void onPoliciesApplied(final String mdmUrl, String scriptId,
                                  PolicyReport report) {
        Logger.debug(TAG, "onPoliciesApplied");
        
        Logger.debug(TAG, "No longer posting report to server, now removing the push message");
        // The method's arguments are not used; any applied set simply ends the push message.
        completionListener.onComplete();
    }
}

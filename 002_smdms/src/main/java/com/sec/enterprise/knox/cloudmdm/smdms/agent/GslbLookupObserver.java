package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import com.sec.enterprise.knox.cloudmdm.smdms.server.GslbManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ObservableManager;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

/**
 * Observes the GSLB lookup requested by the agent and resolves the base URL
 * 
 */
class GslbLookupObserver extends ObservableManager implements NetworkOperationListener {

    final AgentUpdater owner;

    /**
     * 
     * @param caller
     *            {@link AgentUpdater} that requested a
     *            GSLB lookup with which to handle requested operation
     */
    public GslbLookupObserver(AgentUpdater caller) {
        owner = caller;

    }

    @Override
    public void onNetworkOperationSuccess(NetworkOperation operation) {
        Logger.debug(AgentUpdater.TAG, "GslbLookupObserver:onNetworkOperationSuccess " + operation);
        // Every branch here, like the failure callback, ends with owner.condition.open(), even for
        // operations other than the UMC lookup.
        switch (operation) {

            case GSLB_UMC_LOOKUP: {
                // Only the UMC lookup result detaches this observer; other operations leave it
                // registered.
                GslbManager.getInstance().removeObserver(this);
                AgentUpdater.baseUrl = GslbManager.getStoredValue(owner.ctx, "umc-cdn");

                if (AgentUpdater.baseUrl == null || AgentUpdater.baseUrl.isEmpty()) {
                    Logger.debug(AgentUpdater.TAG,
                            "GslbLookupObserver:onNetworkOperationSuccess: result is null , using default BASE_URL");
                    // An empty result is folded into null, so after this lookup BASE_URL holds
                    // either a non-empty value or null, never "".
                    AgentUpdater.baseUrl = null;
                }
                Logger.debug(AgentUpdater.TAG, "BASE_URL : " + AgentUpdater.baseUrl);
                owner.condition.open();

            }
                break;
            default:
                Logger.debug(AgentUpdater.TAG, "onNetworkOperationSuccess: GSLB UMC lookup not received ");
                owner.condition.open();
                break;
        }

    }

    @Override
    public void onNetworkOperationFailure(NetworkOperation operation,
            NetworkOperation.ReturnCode returnCode, int errorCode) {
        Logger.debug(AgentUpdater.TAG, "GslbLookupObserver:onNetworkOperationFailure: " + operation);
        Logger.debug(AgentUpdater.TAG, "GslbLookupObserver:onNetworkOperationFailure - Using default BASE_URL!");
        Logger.debug(AgentUpdater.TAG, "BASE_URL : " + AgentUpdater.baseUrl);
        // BASE_URL keeps whatever value it already had; on failure nothing is read from the stored
        // values.
        owner.condition.open();

    }

    @Override
    public Enum<?> onPropertyChange(Enum<?> propertyName) {
        // Nothing to be done

        return null;
    }

}

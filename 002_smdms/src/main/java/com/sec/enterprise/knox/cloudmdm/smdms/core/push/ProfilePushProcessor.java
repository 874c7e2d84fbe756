/*
 * Handles a get-profile push message without doing any work of its own. handleProfile calls the
 * completion listener at once, and a GET_PROFILE network result, success or failure, does the
 * same. Any other operation is only logged as an error.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

/**
 * Class to process get profile push message.
 *
 */
public class ProfilePushProcessor extends PushMessageProcessor implements NetworkOperationListener {
    /**
     * The tag text matches PolicyUpdateProcessor's, so log lines from both classes carry the same
     * label.
     */
    private static final String TAG = "[" + UserHandle.myUserId() + "]["
            + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:UpdatePolicyProcessor";

    public ProfilePushProcessor(Context context) {
        super(context);
    }

    @Override
    public Enum<?> onPropertyChange(Enum<?> value) {
        // Returns null for every property change.
        return null;
    }

    @Override
    public void onNetworkOperationSuccess(NetworkOperation operation) {

        switch (operation) {
            case GET_PROFILE:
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
            case GET_PROFILE:
                completionListener.onComplete();
                break;
            default:
                break;
        }

        // This runs after the switch for every failure, GET_PROFILE included.
        Logger.error(TAG, "Unhandled Operation: " + operation.toString());
    }

    @Override
    public void handleProfile(ProfileStorage.Profile profile) {
        completionListener.onComplete();
    }
}

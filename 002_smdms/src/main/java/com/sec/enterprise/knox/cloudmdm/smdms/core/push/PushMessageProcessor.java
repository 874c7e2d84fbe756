/*
 * Base for the per-type push handlers. process records the caller's completion listener,
 * initialises security and looks up the profile matching the message's id and device ID. It then
 * either completes at once or passes control to the subclass through handleProfile.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public abstract class PushMessageProcessor {

    private static final String TAG = "[" + UserHandle.myUserId() + "]["
            + UMCJSAgentApp.getProcessSuffix()
            + "]UMCJSAgent:PushMessageProcessor";

    protected final Context mContext;
    /**
     * Both fields are overwritten on every process call, so one processor instance serves one
     * message at a time.
     */
    protected PushCompletionListener completionListener;
    protected ProfileStorage.Profile profile;

    public PushMessageProcessor(Context context) {
        this.mContext = context;
    }

    /**
     * Implementations must call completionListener.onComplete when done. Until then PushManager
     * keeps currentMessage set and starts nothing else.
     */
    public abstract void handleProfile(ProfileStorage.Profile profile);

    /**
     * Initialises CloudMDMSecurity before the profile for the message is read.
     * Completes at once when no profile matches the message, otherwise hands
     * the profile to handleProfile.
     */
    public final void process(PushStorage.PushMessage pushMessage,
            PushCompletionListener completionListener) {
        Logger.debug(TAG, "@ abstract processPushMessage");
        this.completionListener = completionListener;
        CloudMDMSecurity.getInstance(mContext).init();
        this.profile = ProfileStorage.getFirstProfile(mContext,
                pushMessage.getId(), pushMessage.getDeviceId());
        if (profile == null) {
            Logger.info(TAG, "No Profile for Message");
            this.completionListener.onComplete();
        } else
            handleProfile(profile);
    }

}

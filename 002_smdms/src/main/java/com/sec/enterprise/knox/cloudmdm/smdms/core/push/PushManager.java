/*
 * Runs queued push messages one at a time. JSON pushes or ready-made messages are written to
 * PushStorage. A posted Handler message then makes processNextPushMessage read the head of the
 * queue and pass it to the processor registered for its type. The static currentMessage marks the
 * one message in flight. When a processor calls the shared CompletionListener, that message is
 * removed from storage, the slot is cleared and the next run is posted. No second message starts
 * before the current one reports completion.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PushManager {

    static final String TAG = "[" + UserHandle.myUserId() + "]["
            + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:PushManager";

    /**
     * Keyed by message type. It is filled only on the first getInstance call, and
     * processNextPushMessage uses it to pick the processor for the head message.
     */
    private static final Map<PushStorage.PushMessage.PushMessageType, PushMessageProcessor> processors = new HashMap<PushStorage.PushMessage.PushMessageType, PushMessageProcessor>();

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * instance, which is the first caller of getInstance. All processNextPushMessage runs posted
     * through it happen on that thread.
     */
    final Handler handler = new PushHandler(this);

    private final PushCompletionListener completionListener = new CompletionListener(this);

    /**
     * Set only on the first getInstance call; contexts passed later are ignored.
     */
    static Context appContext;
    /**
     * Non-null while a message is being processed. Only CompletionListener.onComplete sets it back
     * to null.
     */
    static PushStorage.PushMessage currentMessage;

    private PushManager() {
    }

    private static PushManager instance;

    /**
     * The first call stores the context, registers one processor for each of the four message
     * types and creates the singleton. Later calls just return it.
     */
    public final static synchronized PushManager getInstance(Context _context) {
        if (instance == null) {
            appContext = _context;
            processors.put(PushStorage.PushMessage.PushMessageType.UPDATE_POLICY,
                    new PolicyUpdateProcessor(appContext));
            processors.put(PushStorage.PushMessage.PushMessageType.UPDATE_SERVER_CERTIFICATE,
                    new ProfilePushProcessor(appContext));
            processors.put(PushStorage.PushMessage.PushMessageType.UNENROLL,
                    new UnenrollProcessor(appContext));
            processors.put(PushStorage.PushMessage.PushMessageType.UPDATE_CLIENT_CERTIFICATE,
                    new UpdateClientCertificateProcessor(appContext));
            instance = new PushManager();
        }
        return instance;
    }

    final synchronized void processNextPushMessage() {
        Logger.debug(TAG, "@processNextPushMessage");
        // The message is only peeked, not removed, so it stays in storage until onComplete removes
        // it.
        PushStorage.PushMessage message = PushStorage.peekNext(appContext);
        // A run that finds a message already in flight only logs. The completion callback posts a
        // fresh run later, so the queue still drains.
        if (currentMessage == null) {
            currentMessage = message;
            if (currentMessage != null) {
                PushMessageProcessor processor = processors.get(currentMessage
                        .getMessageType());
                processor.process(currentMessage, completionListener);
            } else {
                Logger.debug(TAG, "No Push Messages Left");
            }
        }
        else {
            Logger.debug(TAG, "Push Message Processing already in progress");
        }
    }

    /**
     * Reads the "message" and "sourceId" keys and stores one PushMessage per profile, each with
     * that profile's device ID. For example, two profiles give two stored messages with the same
     * sourceId and type but different device IDs. Any exception is logged and swallowed, and then
     * nothing more is stored.
     */
    public synchronized void enqueueFromJson(JSONObject pushMessageJson) {
        try
        {
            Logger.debug(TAG, "@processPushMessage");
            String type = pushMessageJson.getString("message");
            Logger.debug(TAG, "@processPushMessage - type : " + type);
            // valueOf throws for a name that is not a PushMessageType constant. The catch below
            // handles it before anything is stored.
            PushStorage.PushMessage.PushMessageType messageType = PushStorage.PushMessage.PushMessageType.valueOf(type);
            String sourceId = pushMessageJson.getString("sourceId");
            Set<ProfileStorage.Profile> profiles = ProfileStorage.getProfiles(appContext);
            if (profiles != null)
            {
                Logger.debug(TAG, "@processPushMessage - profile is not null!");
                Iterator<ProfileStorage.Profile> itr = profiles.iterator();
                int count = 0;
                while(itr.hasNext())
                {
                    ProfileStorage.Profile p = itr.next();
                    Logger.debug(TAG, "@processPushMessage - profile ["+count+"]");
                    String deviceId = p.getDeviceId();
                    PushStorage.PushMessage pushMessage = new PushStorage.PushMessage(sourceId, deviceId,
                            messageType);
                    PushStorage.storePush(appContext, pushMessage);
                    count++;
                }    
                // This is posted after the loop even when the profile set is empty, in which case
                // it only triggers a run over whatever is already queued.
                handler.obtainMessage(1).sendToTarget();
            }
            else
            {
                Logger.debug(TAG, "@processPushMessage - profile is null!");    
            }
        } catch (Exception e)
        {
            Logger.debug(TAG, "@processPushMessage - exception caught!");  
            e.printStackTrace();
        }
    }

    /**
     * A null message stores nothing but still posts a run, which resumes processing of messages
     * already in storage.
     */
    public synchronized void queuePush(PushStorage.PushMessage message) {
        if (message != null) {
            PushStorage.storePush(appContext, message);
        }
        handler.obtainMessage(1).sendToTarget();
    }

    static class PushHandler extends Handler {
        
        PushHandler(PushManager manager) {
            this.manager = manager;
        }
        
        @Override
        public void handleMessage(Message msg) {
            // Code 1 is the only code that is handled, and every post in this class uses it.
            switch (msg.what) {
                case 1:
                    manager.processNextPushMessage();
                    break;
                default:
                    Logger.error(PushManager.TAG, "Unhandled message type : " + msg.what);
            }
        }
        
        final PushManager manager;
    }

    static class CompletionListener implements PushCompletionListener {
        
        CompletionListener(PushManager manager) {
            this.manager = manager;
        }

        @Override
        public void onComplete() {
            Logger.debug(PushManager.TAG, "@onComplete - Push Message Processing Complete");
            // Removal works by PushMessage.equals, so it matches on id, device ID and type, not on
            // the object itself.
            PushStorage.removePush(PushManager.appContext, PushManager.currentMessage);
            PushManager.currentMessage = null;
            // Posting through the handler rather than calling directly lets the next message start
            // in a later Handler dispatch, not inside the processor's callback.
            manager.handler.obtainMessage(1).sendToTarget();
        }
        
        final PushManager manager;
    }

}

package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.PolicyManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.PolicyListener;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.Admin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json.IncomingPolicy;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json.JsonParser;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSPersistentReceiverStorage.FunctionData;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.Function;

/**
 * Runs the policy scripts of one admin. Every engine is built and run on the admin's thread, so the
 * engine's handler and its receivers' callbacks live there; callers wait for each run to finish.
 */
public class PolicyScriptHandler {
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:PolicyScriptHandler";

    /**
     * Script id to its element, shared by the handlers of all admins.
     */
    public static HashMap<String, GlobalContainerElement> engineMap = new HashMap<String, GlobalContainerElement>();
    private static GlobalContainer globalContainer = new GlobalContainer();

    private Admin mAdmin;
    private PolicyListener mListener;

    public PolicyScriptHandler(Admin admin) {
        mAdmin = admin;
    }

    public void setPolicyListener(PolicyListener listener) {
        mListener = listener;
    }

    /**
     * Returns false when the JSON or the script is rejected. Otherwise the script is backed up and
     * run, and the listener is told; a script error is reported by the engine itself.
     */
    public boolean applyPolicyScript(String json) {
        Logger.debug(TAG, "@applyPolicyScript");
        String scriptId = runPolicy(json);
        if (scriptId == null) {
            return false;
        }
        mListener.onPoliciesApplied(mAdmin.id(), scriptId, null);
        return true;
    }

    /**
     * Runs a stored persistent function with the received intent, on the engine of its script if
     * that script is still running.
     */
    public void applyPersistentReceiverScript(final FunctionData data, final Intent intent) {
        Logger.debug(TAG, "@applyPersistentReceiverScript - [" + data.id + "] " + data.functionName);
        setupPoster(data.id);
        runOnAdminThread(new Runnable() {
            @Override
            public void run() {
                GlobalContainerElement element = engineMap.get(data.id);
                JSScriptEngine engine = (element != null) ? element.engine : createEngine(data.id);
                engine.executePersistentFunction(data, intent);
            }
        });
    }

    /**
     * Runs again every script whose backup was not removed, so their receivers are registered
     * again after a restart.
     */
    public void runUnremovedScript() {
        Logger.debug(TAG, "@runUnremovedScript");
        HashMap<String, String> requestDatas = JSBackup.getSavedRequestdatas(mAdmin.getManager().getContext(), adminID());
        if (requestDatas != null) {
            for (Map.Entry<String, String> entry : requestDatas.entrySet()) {
                Logger.debug(TAG, "@runUnremovedScript - " + entry.getKey());
                runPolicy(entry.getValue());
            }
        }
    }

    /**
     * Stops the service key of the callback. When the whole script failed (null fnName) or none
     * of its receivers is left, its receivers are unregistered, its element is dropped and its
     * backup is removed.
     */
    public static void internalStop(Context ctx, String adminID, String id, String fnName) {
        Logger.debug(TAG, "@internalStop - [" + id + "] " + fnName);
        if (fnName != null) {
            JSService.stopService(ctx, id + "_" + fnName);
        }
        GlobalContainerElement element = engineMap.get(id);
        if (element == null || (fnName != null && !element.globalListeners.isEmpty())) {
            return;
        }
        for (Map.Entry<String, ArrayList<Receiver>> entry : element.globalListeners.entrySet()) {
            for (Receiver r : entry.getValue()) {
                ctx.unregisterReceiver(r.getBroadcastReceiver());
            }
            JSService.stopService(ctx, id + "_" + entry.getKey());
        }
        engineMap.remove(id);
        JSBackup.removeRequestData(ctx, adminID, id);
    }

    /**
     * Returns the script id once the script has run, or null when it was rejected.
     */
    private String runPolicy(final String json) {
        IncomingPolicy policy = null;
        try {
            policy = JsonParser.gGson.fromJson(json, IncomingPolicy.class);
        } catch (Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }
        if (policy == null || policy.getScript() == null) {
            Logger.debug(TAG, "@runPolicy - malformed policy");
            return null;
        }
        final JSScriptPreprocess.PreprocessResult result = JSScriptPreprocess.preProcess(policy.getScript());
        if (!result.isvalid()) {
            Logger.debug(TAG, "@runPolicy - script rejected by preprocess");
            return null;
        }
        final String scriptId = policy.getScriptId();
        setupPoster(scriptId);
        runOnAdminThread(new Runnable() {
            @Override
            public void run() {
                JSScriptEngine engine = createEngine(scriptId);
                JSBackup.saveRequestData(mAdmin.getManager().getContext(), adminID(), json, scriptId);
                Logger.debug(TAG, "@runPolicy - [" + scriptId + "] " + engine.executeScript(result.getFinalScript()));
            }
        });
        return scriptId;
    }

    private void setupPoster(String scriptId) {
        Context context = mAdmin.getManager().getContext();
        ProfileStorage.Profile profile = ProfileStorage.getProfileByManagementService(context, mAdmin.id());
        JSScriptMessagePoster.setup(mAdmin.id(), profile.getId(), profile.getDeviceId(), context, scriptId,
                PolicyManager.NAME, PolicyManager.DESCRIPTION);
    }

    /**
     * Must run on the admin's thread: the engine's handler binds to the Looper of that thread.
     */
    private JSScriptEngine createEngine(String scriptId) {
        engineMap.put(scriptId, new GlobalContainerElement());
        return new JSScriptEngine(mAdmin.getManager().getContext(), globalContainer, engineMap.get(scriptId),
                JSScriptMessagePoster.getCreatedInstance(), scriptId, adminID(), mAdmin.id());
    }

    private String adminID() {
        return Integer.toString(mAdmin.getAdminUid());
    }

    private void runOnAdminThread(final Runnable job) {
        final ConditionVariable cv = new ConditionVariable(false);
        mAdmin.getThreadContext().post(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } finally {
                    cv.open();
                }
            }
        });
        cv.block();
    }

    /**
     * Read access to the elements of all running scripts.
     */
    public static class GlobalContainer {
        public HashMap<String, GlobalContainerElement> getElements() {
            return engineMap;
        }

        public GlobalContainerElement getElement(String id) {
            return engineMap.get(id);
        }
    }

    /**
     * The receivers and callbacks one script has registered, by callback name, and its engine.
     */
    public static class GlobalContainerElement {
        public HashMap<String, ArrayList<Receiver>> globalListeners = new HashMap<String, ArrayList<Receiver>>();
        public HashMap<String, Function> globalCallbacksFromJS = new HashMap<String, Function>();
        JSScriptEngine engine;

        public void setEngine(JSScriptEngine engine) {
            this.engine = engine;
        }
    }

    public static class Receiver {
        private BroadcastReceiver mReceiver;
        private IntentFilter mFilter;

        public Receiver(BroadcastReceiver receiver, IntentFilter filter) {
            mReceiver = receiver;
            mFilter = filter;
        }

        public BroadcastReceiver getBroadcastReceiver() {
            return mReceiver;
        }

        public ArrayList<String> getFilteredIntents() {
            ArrayList<String> intents = new ArrayList<String>();
            for (int i = 0; i < mFilter.countActions(); i++) {
                intents.add(mFilter.getAction(i));
            }
            return intents;
        }
    }
}

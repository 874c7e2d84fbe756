/*
 * Receives broadcasts and runs the scripts stored for the received action. On a new thread,
 * onReceive looks up the FunctionData entries that JSPersistentReceiverStorage holds for the
 * intent's action. It then fetches the PolicyScriptHandler for the first stored profile's
 * management service from AdminManager. Each entry, together with the original intent, goes to
 * applyPersistentReceiverScript in list order.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.ArrayList;

public class JSPersistentReceiver extends BroadcastReceiver {
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:JSPersistentReceiver";

    @Override
    public void onReceive(Context context, final Intent intent) {
        // The application context is captured because the worker thread uses it after onReceive
        // has returned.
        final Context applicationContext = context.getApplicationContext();
        final String action = intent.getAction();

        Logger.debug(TAG, "<<<<<<<< @JSPersistentReceiver, onReceive INTENT : " + action + " >>>>>>>>");

        //get the persistent data and run the scripts registered for this intent
        new Thread("onReceive persistent intent") {
            @Override
            public void run() {

                ArrayList<JSPersistentReceiverStorage.FunctionData> functiondatas
                        = JSPersistentReceiverStorage.getFunctionDatasForTheGivenIntent(applicationContext,action);

                // A null list means nothing is registered for this action, and then no handler
                // lookup happens.
                if(functiondatas != null) {

                    //Get policy handler
                    PolicyScriptHandler mPolicyScriptHandler = AdminManager.getInstance().getPolicyScriptHandler(
                            ProfileStorage.getFirstProfile(applicationContext, null, null).getManagementService());

                    //apply the scripts
                    for (JSPersistentReceiverStorage.FunctionData data : functiondatas) {
                        // The handler is looked up once per broadcast and reused, with the same
                        // intent, for every entry.
                        mPolicyScriptHandler.applyPersistentReceiverScript(data, intent);
                    }
                }
            }
        }.start();
    }
}

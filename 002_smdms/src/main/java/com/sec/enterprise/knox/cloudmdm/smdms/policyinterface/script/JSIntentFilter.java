/*
 * Holds the fixed set of broadcast intent actions that scripts may use and answers whether a whole
 * batch of actions is permitted. checkIntentAllowed accepts everything when the app runs in
 * isMyKnox mode; otherwise every given action must be in the set. The shared instance comes from
 * getInstance, which builds it on first use.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.Arrays;
import java.util.HashSet;

public class JSIntentFilter {

    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:JSIntentFilter";
    private static JSIntentFilter singletonInstance = null;

    // the allowed intents
    private HashSet<String> allowedIntent = null;
    public JSIntentFilter(){
        Logger.debug(TAG,"Initializing JSIntentFilter");

        // Actions are compared exactly and case-sensitively, so each must match one of these
        // entries character for character.
        allowedIntent = new HashSet<String>();
        allowedIntent.add("edm.intent.action.ldap.createacct.result");
        allowedIntent.add("edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT");
        allowedIntent.add("edm.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT");
        allowedIntent.add("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT");
        allowedIntent.add("edm.intent.action.EMAIL_ACCOUNT_DELETE_RESULT");
        allowedIntent.add("edm.intent.action.device.outside");
        allowedIntent.add("edm.intent.action.device.location.unavailable");
        allowedIntent.add("edm.intent.action.device.inside");
        allowedIntent.add("edm.intent.action.enable.kiosk.mode.result");
        allowedIntent.add("edm.intent.action.unexpected.kiosk.behavior");
        allowedIntent.add("edm.intent.action.disable.kiosk.mode.result");
        allowedIntent.add("edm.intent.action.license.status");
        allowedIntent.add("edm.intent.action.knox_license.status");
        allowedIntent.add("mdm.intent.action.audit.log.critical.size");
        allowedIntent.add("mdm.intent.action.audit.log.full.size");
        allowedIntent.add("mdm.intent.action.audit.log.maximum.size");
        allowedIntent.add("mdm.intent.action.dump.audit.log.result");
        allowedIntent.add("com.samsung.knox.container.creation.status");
        allowedIntent.add("com.samsung.action.knox.certenroll.CEP_CERT_ENROLL_STATUS");
        allowedIntent.add("android.intent.action.sec.CBA_INSTALL_STATUS");
        allowedIntent.add("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT");
        allowedIntent.add("android.intent.action.BATTERY_CHANGED");

    }

    public static JSIntentFilter getInstance(){
        if (singletonInstance == null){
            singletonInstance = new JSIntentFilter();
        }

        return singletonInstance;
    }


    /*
     * parameter : String[] intents : the intent actions to check
     * */
    public boolean checkIntentAllowed(String[] intents){
        // Defaults to true, so the isMyKnox branch, which only logs, returns acceptance without
        // touching the set.
        boolean allowed = true;
        if(UMCJSAgentApp.isMyKnox){
            Logger.debug(TAG, "MYKNOX case - checkIntentAllowed, everything is whitelisted");
        } else {
            // All-or-nothing: ["android.intent.action.BATTERY_CHANGED"] gives true, but adding one
            // unlisted action makes the whole call false. An empty array gives true, and a null
            // array makes Arrays.asList throw NullPointerException.
            allowed = allowedIntent.containsAll(Arrays.asList(intents));
        }

        return allowed;

    }
}

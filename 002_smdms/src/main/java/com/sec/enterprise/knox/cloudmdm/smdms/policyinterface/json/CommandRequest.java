/*
 * Holds one command of a policy as it is read from or written to JSON: an id, a target container
 * given directly or by reference, a method name, a parameter map, state data and a timeout. The
 * listener and the policy and method names are transient, so Gson leaves them out of its output.
 * The no-argument constructor fills stateData with an empty object, and Gson also calls it when it
 * builds an instance. dump writes the header fields to standard output and each parameter through
 * Logger.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.Map;

public class CommandRequest {
    public static final String ALERT_PARAM_NAME         = "alertUrl";
    private static final String TAG = "[" + UserHandle.myUserId() +
                                        "][" + UMCJSAgentApp.getProcessSuffix() +
                                        "]UMCJSAgent:CommandRequest";

    public transient CommandListener commandListener;
    public static final Long DEFAULT_TIMEOUTPERIOD = 150L;

    public String id;

    public Integer container;
    public ReferencedArg containerRef;

    public String method;

    public Map<String, Object> params;

    public StateData stateData;

    public Long timeout;

    public CommandRequest(){
        stateData = new StateData();
    }

    private transient String mPolicyName;
    public String getPolicyName() {
        return mPolicyName;
    }

    private transient String mMethodName;
    public String getMethodName(){
        return mMethodName;
    }

    public void setCommandListener(CommandListener cmdListener){
        this.commandListener = cmdListener;
    }

    public void dump(){
        System.out.println("============================");
        System.out.println("Printing the Details of the Command Request");
        System.out.println("id : " + id);
        System.out.println("container : " + container);
        System.out.println("method : " + method);
        System.out.println("params : -->");

        if(null != params){
            for(Map.Entry<String, Object> p: params.entrySet()){
                // Each entry is logged as key,value followed by the same value looked up again by
                // key in parentheses. A null map logs NULL PARAMS instead.
                Logger.debug(TAG, p.getKey()+","+ p.getValue() + "(" + params.get(p.getKey())
                        + ")");
            }
        }else{
            Logger.debug(TAG, "NULL PARAMS");
        }

        Logger.debug(TAG, "============================");
    }

    public interface CommandListener {
    }

    public static class ReferencedArg {
    }

    public static class StateData {
    }
}

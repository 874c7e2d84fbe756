/*
 * Holds the result of one command: its id and method, whether it was processed, an error text, a
 * response map and state data. The request it answers sits in a transient field, so Gson leaves it
 * out of any JSON. Both constructors create a fresh StateData, so stateData is non-null right
 * after construction, which the external serializer relies on when it reads hasReturn.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.Map;

public class CommandResponse {
    public static final int CMD_STATE_NONE = 0;
    public static final int CMD_STATE_WAIT_FOR_INTENT = 100;
    public static final int CMD_STATE_WAIT_FOR_ASYNC_RESPONSE = 101;
    public static final int CMD_STATE_COMPLETE_DONE = 200;

    public static final String RETURN_PARAM_NAME = "retval";
    public static final String API_EXCEPTION = "exception";
    public static final String POST_API_EXCEPTION = "post call exception";
    public static final String MESSAGE = "message";
    private static final String TAG = "[" + UserHandle.myUserId() +
                                    "][" + UMCJSAgentApp.getProcessSuffix() +
                                    "]UMCJSAgent:CommandResponse";

    public String id; //command id.

    public boolean commandProcessed;

    public String errorDescription;

    public StateData stateData;

    public Map<String, Object> response;

    public String method;

    public CommandResponse(){
        id = null;
        method = null;
        stateData = new StateData();
        commandRequest = null;
    }

    /**
     * Copies id and method from the request and keeps a reference to the request itself. request
     * must be non-null, or reading request.id throws NullPointerException.
     */
    public CommandResponse(CommandRequest request){
        this.id = request.id;
        this.method = request.method;
        stateData = new StateData();
        commandRequest = request;
    }

    /* Need not be included in the Json Serialization */
    public transient CommandRequest commandRequest;
    public CommandRequest getCommandRequest(){
        return commandRequest;
    }

    public void dump(){
        System.out.println("============================");
        System.out.println("Printing the Details of the Command Response");
        System.out.println("id : " + id);
        System.out.println("commandProcessed : " + commandProcessed);
        System.out.println("errorDescription : " + errorDescription);
        System.out.println("method : " + method);
        System.out.println("response : -->");

        if(null!=response){
            for(Map.Entry<String, Object> r: response.entrySet()){
                Logger.debug(TAG, r.getKey()+","+ r.getValue() + "(" + response.get(r.getKey()) + ")");
            }
        }else{
            Logger.debug(TAG, "NULL PARAMS");
        }

        Logger.debug(TAG, "============================");
    }

    /**
     * This type is separate from CommandRequest.StateData. When hasReturn is true, the external
     * serializer keeps the response key even if the map is null, so the output still carries
     * response: null. The stateData object itself is always removed from that output.
     */
    public static class StateData {
        public boolean hasReturn;
    }
}

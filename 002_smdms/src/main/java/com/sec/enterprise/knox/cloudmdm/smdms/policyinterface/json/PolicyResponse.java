/*
 * Holds the answer to one policy document: its id and version, whether it was processed, an error
 * text and the list of command responses. toJson and toJsonExternal write it through the
 * serializer-based Gson instances, which drop null errorDescription keys; the external form also
 * drops each command's stateData and its empty response. Parsing uses the same instances but only
 * Gson's reflective reading, since they register serializers alone. Each conversion logs any
 * exception and returns null.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PolicyResponse {
    private static final String TAG = "[" + UserHandle.myUserId() +
                                        "][" + UMCJSAgentApp.getProcessSuffix() +
                                        "]UMCJSAgent:PolicyResponse";

    public String documentId;
    String policyVersion;
    public String errorDescription;

    boolean policyProcessed;

    public List<CommandResponse> cmdResponses;

    /**
     * Stores cResponse by reference, so later additions through addCommandResponse also change the
     * caller's list when it is non-null.
     */
    public PolicyResponse(String docId, String version, boolean processed, String error,
                      List<CommandResponse> cResponse){
        documentId = docId;
        errorDescription = error;
        cmdResponses = cResponse;

        policyVersion = version;
        policyProcessed = processed;
    }

    public PolicyResponse(){
    }

    public static PolicyResponse fromJson(String jsonString) {
        PolicyResponse response = null;

        try {
            response = JsonParser.gPolicyResponseGson.fromJson(jsonString, PolicyResponse.class);
        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return response;
    }

    public String toJson() {
        String stringJson = null;

        try {

            stringJson = JsonParser.gPolicyResponseGson.toJson(this);

        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return stringJson;
    }

    public static PolicyResponse fromJsonExternal(String jsonString) {
        PolicyResponse response = null;

        try {
            response = JsonParser.gPolicyResponseExternalGson.fromJson(jsonString, PolicyResponse.class);
        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return response;
    }

    public String toJsonExternal() {
        String stringJson = null;

        try {
            stringJson = JsonParser.gPolicyResponseExternalGson.toJson(this);
        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return stringJson;
    }

    /**
     * Creates the list on first use, so a response built with the no-argument constructor, or
     * parsed without cmdResponses, can still collect commands.
     */
    public void addCommandResponse(CommandResponse cmd){
        if(null == cmdResponses){
            cmdResponses = new ArrayList<CommandResponse>();
        }
        cmdResponses.add(cmd);
    }

    public void addCommandResponses(List<CommandResponse> cmds){
        if(null == cmdResponses){
            cmdResponses = new ArrayList<CommandResponse>();
        }
        cmdResponses.addAll(cmds);
    }

    public List<CommandResponse> getCommandResponses(){
        return cmdResponses;
    }
}

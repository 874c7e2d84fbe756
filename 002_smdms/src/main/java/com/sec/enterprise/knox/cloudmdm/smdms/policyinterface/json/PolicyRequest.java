/*
 * Holds one policy document: its id, version, priority, target user and ordered list of command
 * requests, all written with the plain gGson instance, so transient fields such as timeStamp are
 * left out. Parsing and writing catch every exception, log it and return null. fromJson differs
 * from fromJsonExternal only in giving a missing priority the normal value; toJson and
 * toJsonExternal produce the same text.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PolicyRequest {
    private static final String TAG = "[" + UserHandle.myUserId() +
                                        "][" + UMCJSAgentApp.getProcessSuffix() +
                                        "]UMCJSAgent:PolicyRequest";

    public static final String HIGH_PRIO    = "highprio";
    public static final String NORMAL_PRIO  = "normalprio";
    public static final String LOW_PRIO     = "lowprio";

    public String documentId;
    public String policyVersion;
    public String priority;
    public String user;

    public List<CommandRequest> cmdRequests;

    public transient String timeStamp;

    /**
     * The command list is kept by reference, so later changes to it show in this request.
     */
    PolicyRequest(String docId, String plyVersion, List<CommandRequest> cRequests){
        this.documentId = docId;
        this.policyVersion = plyVersion;
        this.cmdRequests = cRequests;

        //Set default priority to "normalprio"
        priority = NORMAL_PRIO;
    }

    /**
     * Leaves every field null. Gson uses this constructor when parsing, and fromJson then fills in
     * a missing priority.
     */
    public PolicyRequest(){
    }

    /**
     * Gives a new random UUID as documentId and an empty version. cmdRequests stays null until a
     * command is added.
     */
    public PolicyRequest(String prio){
        this.documentId = UUID.randomUUID().toString(); //Unique Id.
        this.policyVersion = "";
        this.priority = prio;
    }

    public void addCommandRequest(CommandRequest cmd){
        if(null == cmdRequests){
            cmdRequests = new ArrayList<CommandRequest>();
        }
        cmdRequests.add(cmd);
    }

    /**
     * A null cmds throws NullPointerException from addAll, and by then the list may already have
     * been created empty.
     */
    public void addCommandRequests(List<CommandRequest> cmds){
        if(null == cmdRequests){
            cmdRequests = new ArrayList<CommandRequest>();
        }
        cmdRequests.addAll(cmds);
    }

    /**
     * Stores the current time as milliseconds since the epoch in decimal text. The field is
     * transient, so the value is lost on a JSON round trip.
     */
    public void setTimeStamp(){
        timeStamp = Long.toString(new Date().getTime());
    }

    void setPriority(String prio){
        this.priority = prio;
    }

    /**
     * setTimeStamp must run first on this object; while timeStamp is null, Long.parseLong throws
     * NumberFormatException.
     */
    Date getTimeStamp(){
        return new Date(Long.parseLong(timeStamp));
    }

    public static PolicyRequest fromJson(String jsonString) {
        PolicyRequest request = null;

        try {
            request = JsonParser.gGson.fromJson(jsonString, PolicyRequest.class);
            // Example: {"documentId":"d1"} parses with priority null, which becomes normalprio
            // here; fromJsonExternal would leave it null. A null input string makes Gson return
            // null, which skips this step.
            if(null != request && null == request.priority){
                request.priority = NORMAL_PRIO;
            }
        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
            request = null;
        }

        return request;
    }

    public String toJson() {
        String stringJson = null;

        try {
            stringJson = JsonParser.gGson.toJson(this);
        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return stringJson;
    }

    public static PolicyRequest fromJsonExternal(String jsonString) {
        PolicyRequest request = null;

        try {
            request = JsonParser.gGson.fromJson(jsonString, PolicyRequest.class);
        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return request;
    }

    public String toJsonExternal() {
        String stringJson = null;

        try {
            stringJson = JsonParser.gGson.toJson(this);
        } catch(Exception e) {
            Logger.error(TAG, "Exception = " + e);
        }

        return stringJson;
    }

    public String getPriority() {
        return priority;
    }

    public List<CommandRequest> getCommandRequests(){
        return cmdRequests;
    }

    public String id(){
        return documentId;
    }
}

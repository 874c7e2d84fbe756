/*
 * Read-only holder of a policy's type, script id and script text; nothing in this class assigns
 * these fields.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

public class IncomingPolicy {
    String type;
    String scriptId;

    String script;

    public String getScriptId(){
        return scriptId;
    }

    public String getType(){
        return type;
    }

    public String getScript(){
        return script;
    }
}

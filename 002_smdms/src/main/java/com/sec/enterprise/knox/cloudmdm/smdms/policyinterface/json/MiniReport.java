/*
 * Bundles a script id, a content type and a result object of any type, with no accessors.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

public class MiniReport {
    String scriptId;
    String contentType;

    Object result;

    public MiniReport(String id, String type, Object obj){
        scriptId = id;
        contentType = type;
        result = obj;
    }
}

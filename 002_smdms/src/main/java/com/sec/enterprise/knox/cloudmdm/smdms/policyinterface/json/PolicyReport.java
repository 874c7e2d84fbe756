/*
 * Pairs one policy request with its response and converts each to and from the external JSON form.
 * The string constructor parses both through fromJsonExternal, so either field is null when its
 * text is null or fails to parse. For that side, the matching string getter then returns null.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json;

public class PolicyReport {
    public PolicyRequest policyRequest;
    public PolicyResponse policyResponse;

    public PolicyReport(PolicyRequest request,PolicyResponse response){
        policyRequest = request;
        policyResponse = response;
    }

    PolicyReport(String request, String response){
        policyRequest = PolicyRequest.fromJsonExternal(request);
        policyResponse = PolicyResponse.fromJsonExternal(response);
    }

    public String getPolicyRequestString(){
        return (null == policyRequest) ? null : policyRequest.toJsonExternal();
    }

    public String getPolicyResponseString(){
        return (null == policyResponse) ? null : policyResponse.toJsonExternal();
    }

    public PolicyRequest getPolicyRequest(){
        return policyRequest;
    }

    public PolicyResponse getPolicyResponse(){
        return policyResponse;
    }
}

/*
 * Stand-in for the vendor platform's client certificate manager (CCM) profile. The agent
 * (UMCAdmin.setCCMProfile) sets a default profile: new CCMProfile(), no fields set.
 */
package com.sec.enterprise.knox.ccm;

public class CCMProfile {

    public CCMProfile() {
    }
}

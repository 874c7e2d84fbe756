/*
 * Names each kind of request the client can start; ObservableManager hands these to listeners
 * along with a SUCCESS or FAILURE ReturnCode.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

public enum NetworkOperation {
    GSLB_SEG_LOOKUP,
    GSLB_UMC_LOOKUP,
    GSLB_PROXY_LOOKUP,
    GET_PROFILE,
    DOWNLOAD_RESOURCE,
    GET_DEVICE,
    ENROLL_DEVICE,
    DELETE_DEVICE,
    UPDATE_DEVICE,
    GET_POLICIES,
    POLICY_REPORT,
    ALERT_REPORT,
    ERROR_REPORT,
    EVENT_REPORT,
    CREATE_ACCOUNT,
    DEVICE_VERSION_LOOKUP,
    CHALLENGE_USER,
    GET_LICENSES;
    
    public static int unknownErrorCode = -1001; 
    
    public enum ReturnCode{
    	SUCCESS,
    	FAILURE;
    }

}

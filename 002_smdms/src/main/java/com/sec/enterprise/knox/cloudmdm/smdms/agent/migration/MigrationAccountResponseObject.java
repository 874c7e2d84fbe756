/*
 * Holds the server's migration account reply, filled by Gson in
 * LicenseRetry.processMigrationAccResponse. Fields missing from the JSON stay null, and
 * LicenseRetry reads only the device and its licenses.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import com.sec.enterprise.knox.cloudmdm.smdms.server.models.gateway.ProfileInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;

public class MigrationAccountResponseObject {

    public String initialPassword;

    public ProfileInfo profile;

    public Device device;

    public String status;

    //class constructor
    public MigrationAccountResponseObject(){}

    public String getInitialPassword(){
        return this.initialPassword;
    }

    public ProfileInfo getProfInfo(){
        return this.profile;
    }

    public String getStatus(){
        return this.status;
    }

    public Device getDevice(){
        return this.device;
    }
}

/*
 * Runs one enrollment lifecycle through AdminManager against the device policy service of the
 * booted app. It adds a cloud admin with one permission and a user, then checks the repository
 * file on disk, the proxy-admin count, and that wiping or uninstalling the agent's own package is
 * refused. It then removes the user and the admin and expects each of those effects reversed. The
 * proxy baseline is read after the agent's own admin is activated, so the count checks measure
 * only the admin this test adds.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import host.Start;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UMCAdmin and the enrolled admins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {

    @Test
    public void adminsUsersAndBlackListsFollowEnrollment() throws Exception {
        Application app = Start.boot();
        String url = "https://localhost/admin-test";
        EnterpriseDeviceManager edm = (EnterpriseDeviceManager) app.getSystemService("enterprise_policy");
        AdminManager admins = UMCJSAgentApp.getInstance().getPolicyModule().getAdminManager();
        // AdminManager outlives each test's app: bind it to this one, as a new process would.
        admins.init(app, admins.getDefaultPolicyListener());
        UMCAdmin.activateAdminSliently(app);
        // A baseline rather than a fixed number, so the +1 check and the back-to-baseline check
        // hold whatever proxy admins already exist.
        int proxies = edm.getProxyAdmins(-1).size();

        // The proxy UID and the component name both come from the manager itself, so the test
        // depends on neither how they are formed nor their values.
        assertTrue(admins.addCloudMDMAdmin(url, "Example MDM", null, "example", admins.getNextProxyUID(),
                admins.formProxyComponentName(url), new String[] {"android.permission.sec.MDM_APP_MGMT"}));
        assertTrue(admins.addUser(url, "owner@example.com"));
        assertTrue(admins.isUserExist(url, "owner@example.com"));
        assertTrue(new File(app.getFilesDir(), "EnrolledAdminRepo.config").exists());
        assertEquals(proxies + 1, edm.getProxyAdmins(-1).size());
        // The first admin blocks the agent's clear-data and uninstall.
        assertFalse(edm.getApplicationPolicy().wipeApplicationData(app.getPackageName()));
        assertFalse(edm.getApplicationPolicy().uninstallApplication(app.getPackageName(), false));

        assertTrue(admins.removeUser(url, "owner@example.com"));
        assertFalse(admins.isUserExist(url, "owner@example.com"));
        assertTrue(admins.removeAdmin(url));
        assertEquals(0, admins.getAdminCount());
        assertEquals(proxies, edm.getProxyAdmins(-1).size());
        // The last admin gone, the blocks are lifted and the agent's admin is off.
        assertFalse(UMCAdmin.isAdminActive(app));
        assertTrue(edm.getApplicationPolicy().wipeApplicationData(app.getPackageName()));
    }
}

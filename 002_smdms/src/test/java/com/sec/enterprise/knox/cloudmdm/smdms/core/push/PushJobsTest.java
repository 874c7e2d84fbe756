/*
 * Runs UNENROLL and certificate-update pushes with the real processors against ManagementServer,
 * after setUp fully enrolls the device. Each test enqueues a push and idles the host. It then
 * checks server state (the devices map and the returned csr), the key held under ALIAS in the
 * security module's keystore, and that PushManager.currentMessage is null, which shows the job
 * finished. assertUnenrolled covers profile, alarms, key entry, the UNENROLL_FROM_UMC broadcast,
 * admin state and package deletion. reset() serves as @After, runs in setUp, and is also called
 * from PolicyTest.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Intent;
import android.net.Uri;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.EnrollmentTest;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.core.AlarmHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.google.gson.JsonObject;
import host.ManagementServer;
import host.Start;
import java.lang.reflect.Field;
import java.security.Key;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UNENROLL, UPDATE_CLIENT_CERTIFICATE and UPDATE_SERVER_CERTIFICATE pushes after an enrollment (and the self-uninstaller's UNENROLL). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    static final String PROFILE = "profile-myknox-1";
    static final String DEVICE = "device-myknox-1";
    /**
     * Keystore alias is the profile id, two underscores and the device id:
     * profile-myknox-1__device-myknox-1.
     */
    static final String ALIAS = PROFILE + "__" + DEVICE;

    private ManagementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("host.seconds", "60");
        server = ManagementServer.start();
        server.devices.clear();
        // Cleared so the server echoes the client's CSR unless a test sets another reply.
        server.csrReply = null;
        app = Start.boot();
        new SecurityUtils(app);
        AdminManager.getInstance().init(app, AdminManager.getInstance().getDefaultPolicyListener());
        reset();
        // What the app's start wrote from another test's statics.
        for (String file : new String[] {"push.dat", "alarm.dat", "profile.dat"}) {
            app.deleteFile(file);
        }
        assertTrue(PinningManager.getInstance(app).queryAndSaveCertificates());
        app.sendBroadcast(EnrollmentTest.enroll(EnrollmentTest.JSON, true));
        Start.idle();
        assertNotNull(ProfileStorage.getProfile(app, PROFILE));
        // Licence in place (not the migration refusal) and the uninstall allowed, so unenrollment ends in self-uninstall.
        MigrationEngine.setMigrationLicenseFailureFlag(0);
        new EnterpriseDeviceManager(app).getApplicationPolicy().setApplicationUninstallationEnabled(app.getPackageName());
    }

    /**
     * Static singletons outlive each test's app, as does an unfinished UNENROLL (the app uninstalled
     * itself): reset them, as a new process would.
     */
    @After
    public void reset() throws Exception {
        // These statics are set to null so the next getInstance builds a fresh singleton for the
        // current app.
        for (Object[] f : new Object[][] {{PinningManager.class, "instance"}, {PushManager.class, "instance"},
                {PushManager.class, "currentMessage"}, {UMCJSAgentReceiver.class, "pushId"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // These collections are cleared in place rather than replaced, so any code already holding
        // a reference sees them empty.
        for (Object[] f : new Object[][] {{PushStorage.class, "messages"}, {AlarmHandler.class, "alarms"}, {ProfileStorage.class, "profiles"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            ((java.util.Collection<?>) field.get(null)).clear();
        }
        // Starts the next test with the flag false, as a new process would.
        UnenrollProcessorAlarm.unenrollInProgress = false;
    }

    private void push(String type, String sourceId) throws Exception {
        PushManager.getInstance(app).enqueueFromJson(new JSONObject().put("message", type).put("sourceId", sourceId));
        Start.idle();
    }

    private boolean uninstalled() {
        return shadowOf(app.getPackageManager()).getDeletedPackages().contains(app.getPackageName());
    }

    private boolean unenrollBroadcast() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only a broadcast with both this action and this target package counts.
            if ("com.sec.enterprise.knox.intent.action.UNENROLL_FROM_UMC".equals(i.getAction())
                    && "com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox".equals(i.getPackage())) {
                return true;
            }
        }
        return false;
    }

    private Key key() throws Exception {
        CloudMDMSecurity security = UMCJSAgentApp.getInstance().getSecurityModule();
        // Returns null once no key is stored under ALIAS.
        return security.getKeyStore().getKey(ALIAS, security.getKeyStorePassword().toCharArray());
    }

    private void assertUnenrolled() {
        assertNull(ProfileStorage.getProfile(app, PROFILE));
        assertTrue(AlarmHandler.getAlarms(app).isEmpty());
        assertFalse(UMCJSAgentApp.getInstance().getSecurityModule().hasKeyEntry(ALIAS));
        assertTrue(unenrollBroadcast());
        assertFalse(UMCAdmin.isAdminActive(app));
        assertTrue(uninstalled());
    }

    /** UNENROLL: DELETE on the server, then everything local goes. */
    @Test
    public void unenrollDeletesDeviceAndUnenrolls() throws Exception {
        push("UNENROLL", PROFILE);
        assertNull(server.devices.get(DEVICE));
        assertUnenrolled();
    }

    /** UNENROLL: the DELETE fails (no such device on the server); the agent unenrolls anyway. */
    @Test
    public void unenrollGoesOnWhenDeleteFails() throws Exception {
        // With no device on the server the DELETE cannot succeed.
        server.devices.clear();
        push("UNENROLL", PROFILE);
        assertUnenrolled();
    }

    /** The express app removed while enrolled: the self-uninstaller's simulated UNENROLL push unenrolls. */
    @Test
    public void expressRemovedUnenrolls() throws Exception {
        // Removing this package is what sets off the self-uninstaller's UNENROLL.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.sec.enterprise.knox.express")));
        Start.idle();
        assertNull(server.devices.get(DEVICE));
        assertUnenrolled();
    }

    /** UNENROLL: the guard alarm, fired in a new process (flag reset), runs the unenrollment again. */
    @Test
    public void unenrollAlarmRerunsAfterRestart() throws Exception {
        UnenrollProcessorAlarm.unenrollInProgress = false;
        // Calls the alarm receiver directly with the unenrollment action instead of waiting for
        // the alarm manager.
        new UnenrollProcessorAlarm().onReceive(app, new Intent("UNENROLLMENT_ACTION"));
        Start.idle();
        assertNull(server.devices.get(DEVICE));
        assertUnenrolled();
    }

    /** The profile is gone before the push runs: nothing happens, the queue goes on. */
    @Test
    public void pushWithoutProfileDoesNothing() throws Exception {
        PushManager.getInstance(app).enqueueFromJson(new JSONObject().put("message", "UNENROLL").put("sourceId", PROFILE));
        // Removed after enqueueing but before idling, so the profile is already missing when the
        // job runs.
        ProfileStorage.removeProfile(app, PROFILE, DEVICE);
        Start.idle();
        assertNotNull(server.devices.get(DEVICE));
        assertFalse(uninstalled());
        assertNull(PushManager.currentMessage);
        assertNull(PushStorage.peekNext(app));
    }

    /** UPDATE_CLIENT_CERTIFICATE: GET, new key and CSR, PUT; the server echoes the CSR, so the new key is stored. */
    @Test
    public void clientCertificateStoredWhenCsrEchoed() throws Exception {
        Key before = key();
        push("UPDATE_CLIENT_CERTIFICATE", PROFILE);
        JsonObject cert = server.devices.get(DEVICE).getAsJsonObject("certificate");
        assertTrue(cert.get("csr").getAsString().contains("CERTIFICATE REQUEST"));
        assertNotNull(key());
        // A key unequal to the earlier one shows the newly generated key replaced it.
        assertNotEquals(before, key());
        assertNull(PushManager.currentMessage);
    }

    /** UPDATE_CLIENT_CERTIFICATE: the server answers with another CSR: the key stays. */
    @Test
    public void clientCertificateKeptWhenCsrNotEchoed() throws Exception {
        Key before = key();
        // The server now returns a CSR other than the one sent, so the client must keep its old
        // key.
        server.csrReply = "another";
        push("UPDATE_CLIENT_CERTIFICATE", PROFILE);
        assertEquals("another", server.devices.get(DEVICE).getAsJsonObject("certificate").get("csr").getAsString());
        assertEquals(before, key());
        assertNull(PushManager.currentMessage);
    }

    /** UPDATE_CLIENT_CERTIFICATE: the GET fails: no PUT, the key stays. */
    @Test
    public void clientCertificateKeptWhenGetFails() throws Exception {
        Key before = key();
        // The GET fails for an unknown device; devices staying empty afterwards shows no PUT
        // recreated it.
        server.devices.clear();
        push("UPDATE_CLIENT_CERTIFICATE", PROFILE);
        assertNull(server.devices.get(DEVICE));
        assertEquals(before, key());
        assertNull(PushManager.currentMessage);
    }

    /** UPDATE_SERVER_CERTIFICATE: consumed, so the next push in the queue runs. */
    @Test
    public void serverCertificateConsumedAndQueueGoesOn() throws Exception {
        Key before = key();
        // Enqueued without idling, so it sits ahead of the client-certificate push; a new key
        // after the single idle shows the queue passed it and ran the next one.
        PushManager.getInstance(app).enqueueFromJson(new JSONObject().put("message", "UPDATE_SERVER_CERTIFICATE").put("sourceId", PROFILE));
        push("UPDATE_CLIENT_CERTIFICATE", PROFILE);
        assertNotEquals(before, key());
        assertNull(PushManager.currentMessage);
        assertNull(PushStorage.peekNext(app));
    }
}

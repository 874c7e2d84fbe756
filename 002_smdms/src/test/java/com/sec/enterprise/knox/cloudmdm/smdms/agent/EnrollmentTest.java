/*
 * Drives the agent's enrollment receiver with broadcasts built by enroll, then checks the outcome
 * on the local management server, in the Robolectric package manager, in admin state and in files
 * under the app's files directory. setUp starts the server, clears its device map, boots a fresh
 * app and rebinds the static singletons to it, so each test sees only its own enrollment. Each
 * test sends one or more broadcasts and then calls Start.idle, so the receivers and the work they
 * start finish before any assertion. uninstalled tells whether the agent removed itself by reading
 * the shadow package manager's deleted list.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PolicyUpdateProcessor;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerAccessTest;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import host.EnrollmentInfoProvider;
import host.ManagementServer;
import host.Start;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Enrollment and the licence check through the enrollment broadcast, as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    static final String ENROLL = "com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT";
    static final String EXTRA = "com.sec.enterprise.knox.cloudmdm.smdms.agent.EXTRA_ENROLLMENT_INFO";
    /**
     * Used as a file path: the tests read it with Files.readAllBytes, and enroll hands it to
     * Start.parcelable just as they hand it temp file paths, so that argument names a JSON file
     * rather than holding JSON text.
     */
    public static final String JSON = "examples/enroll-myknox.json";

    private ManagementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Set before ManagementServer.start and Start.boot, so anything that reads it during
        // start-up already sees 60.
        System.setProperty("host.seconds", "60");
        server = ManagementServer.start();
        // The server object can outlive a test, so its device map is emptied here; the assertNull
        // checks on device-myknox-1 then depend only on this test's broadcasts.
        server.devices.clear();
        app = Start.boot();
        // Static singletons outlive each test's app: bind them to this one, as a new process would.
        new SecurityUtils(app);
        AdminManager.getInstance().init(app, AdminManager.getInstance().getDefaultPolicyListener());
        ServerAccessTest.pin(app);
        // pushId is static; clearing it means the non-empty pushId seen on the server in the first
        // test must come from this test's enrollment.
        UMCJSAgentReceiver.pushId = null;
    }

    /** The enrollment broadcast with the EnrollmentInfo in json (none when null). */
    public static Intent enroll(String json, boolean migration) {
        // migration_flag chooses the licence check's branch: these tests pair false with the
        // refusal that aborts and true with the branch that goes on enrolling.
        Intent intent = new Intent(ENROLL).putExtra("migration_flag", migration);
        // With null, no EnrollmentInfo extra is attached, so the receiver has to find the info
        // elsewhere, such as EnrollmentInfoProvider, or never finish, which
        // backupAlarmRearmsThenUninstalls relies on.
        if (json != null) {
            intent.putExtra(EXTRA, Start.parcelable(EnrollmentInfo.class.getName(), json));
        }
        return intent;
    }

    private boolean uninstalled() {
        // A self-uninstall shows up only as the agent's own package name in the shadow package
        // manager's deleted list; no package is actually removed.
        return shadowOf(app.getPackageManager()).getDeletedPackages().contains(app.getPackageName());
    }

    /** Licence refused but migrating, so every step of the enrollment runs. */
    @Test
    public void enrollmentStoresProfileAdminCertificatesAndDevice() throws Exception {
        // policyFailed is private and static, so reflection reads it from the class and sets it
        // with a null receiver before the broadcast is sent.
        Field policyFailed = PolicyUpdateProcessor.class.getDeclaredField("policyFailed");
        policyFailed.setAccessible(true);
        policyFailed.set(null, true); // an earlier policy fetch failed
        app.sendBroadcast(enroll(JSON, true));
        Start.idle();

        // The server keys its device map by device id, and device-myknox-1 is the id in the
        // example info, so finding it proves the device PUT reached the server.
        JsonObject device = server.devices.get("device-myknox-1");
        assertNotNull(device);
        assertFalse(device.getAsJsonObject("profile").get("pushId").getAsString().isEmpty());
        assertNotNull(ProfileStorage.getProfile(app, "profile-myknox-1"));
        assertTrue(UMCAdmin.isAdminActive(app));
        assertTrue(UMCJSAgentApp.getInstance().getPolicyModule().getAdminManager()
                .isUserExist("https://localhost/v2", "owner@example.com"));
        assertTrue(new File(app.getFilesDir(), "EnrolledAdminRepo.config").exists());
        assertTrue(new File(app.getFilesDir(), "alarm.dat").exists());
        // The key alias is the profile id, two underscores and the device id, which ties the
        // stored key entry to this profile and this device.
        assertTrue(UMCJSAgentApp.getInstance().getSecurityModule().hasKeyEntry("profile-myknox-1__device-myknox-1"));
        assertFalse(uninstalled());
        // A successful enrollment sends no STOP_UI broadcast, unlike the backup-alarm abort, which
        // sends one with code 6.
        assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.sec.enterprise.knox.cloudmdm.smdms.agent.STOP_UI".equals(i.getAction())));
    }

    /** The licence stand-in refuses; without migration the enrollment takes the refusal branch. */
    @Test
    public void refusedLicenceAbortsEnrollment() throws Exception {
        app.sendBroadcast(enroll(JSON, false));
        Start.idle();

        // Flag 0 here against 1 in refusedLicenceWhileMigratingSetsLicenceFlag: without migration
        // the refusal leaves the flag alone and aborts the enrollment instead.
        assertEquals(0, MigrationEngine.getMigrationLicenseFailureFlag());
        assertNull(server.devices.get("device-myknox-1"));
        assertFalse(UMCAdmin.isAdminActive(app));
        assertTrue(uninstalled());
    }

    /** The licence check's migration branch (info from the provider): the refusal sets licence flag 1, enrollment goes on. */
    @Test
    public void refusedLicenceWhileMigratingSetsLicenceFlag() throws Exception {
        // The broadcast below carries no info, so the provider is the only source; it is given the
        // whole example file as text.
        EnrollmentInfoProvider.register(new String(Files.readAllBytes(Paths.get(JSON))));
        app.sendBroadcast(enroll(null, true));
        Start.idle();

        assertEquals(1, MigrationEngine.getMigrationLicenseFailureFlag());
        assertNotNull(server.devices.get("device-myknox-1"));
    }

    /** A bad enrollment (device without its licences) is aborted: server DELETE, admin off, uninstall. */
    @Test
    public void enrollmentWithoutLicencesAborts() throws Exception {
        // The device entry is a JSON string nested inside the info object, so it is parsed,
        // stripped of licenses and written back as a string, keeping the example's shape.
        JsonObject info = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(JSON)))).getAsJsonObject();
        JsonObject device = JsonParser.parseString(info.get("device").getAsString()).getAsJsonObject();
        device.remove("licenses");
        info.addProperty("device", device.toString());
        // Written to a temp file because enroll takes a file path, as it does with JSON.
        File bad = File.createTempFile("enroll-bad", ".json");
        Files.write(bad.toPath(), info.toString().getBytes());
        app.sendBroadcast(enroll(bad.getPath(), false));
        Start.idle();

        assertNull(server.devices.get("device-myknox-1"));
        assertFalse(UMCAdmin.isAdminActive(app));
        assertTrue(uninstalled());
    }

    /**
     * Outside isMyKnox mode, a management service where nothing listens: the device PUT fails after
     * the admin disabled the agent's uninstall; the admin's removal lifts that, so the agent goes.
     */
    @Test
    public void unreachableServerAbortsAndUninstalls() throws Exception {
        // Two text replacements on the global example: the service URL moves to port 4443, where
        // nothing listens, so the device PUT fails, and the quoted agent.global value becomes
        // agent.global.myknox.
        File unreachable = File.createTempFile("enroll-unreachable", ".json");
        Files.write(unreachable.toPath(), new String(Files.readAllBytes(Paths.get("examples/enroll-global.json")))
                .replace("https://localhost/v2", "https://localhost:4443/v2").replace("agent.global\"", "agent.global.myknox\"").getBytes());
        // isMyKnox is static; the finally block puts back true, the value UMCJSAgentAppTest finds
        // at start, even if the broadcast throws, so later tests run in the usual mode.
        UMCJSAgentApp.isMyKnox = false;
        try {
            app.sendBroadcast(enroll(unreachable.getPath(), false));
            Start.idle();
        } finally {
            UMCJSAgentApp.isMyKnox = true;
        }

        assertFalse(UMCAdmin.isAdminActive(app));
        assertTrue(uninstalled());
    }

    /**
     * Returns the one scheduled alarm whose PendingIntent holds the backup action, or null when
     * none is armed; the assertNull inside fails the test if two are armed, so re-arming has to
     * replace the old alarm rather than add a second.
     */
    private ShadowAlarmManager.ScheduledAlarm backupAlarm() {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (a.operation != null && "FINALIZE_ENROLLMENT_BACKUP_ACTION".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                assertNull(found);
                found = a;
            }
        }
        return found;
    }

    /**
     * Backup alarm: enrollment (no migration) arms it 10 minutes ahead; here the enrollment never
     * finishes (no info anywhere), so it stays. Fired while the app lives, it re-arms 5 minutes
     * ahead; fired in a new process (appKilled reset), it cancels itself, stops the express UI
     * (code 6) and uninstalls the agent.
     */
    @Test
    public void backupAlarmRearmsThenUninstalls() throws Exception {
        // Taken before the broadcast, it bounds the trigger time from below, and the clock read
        // after idle bounds it from above: a send at time t must give a trigger between t + 600000
        // and now + 600000 ms.
        long before = System.currentTimeMillis();
        app.sendBroadcast(enroll(null, false));
        Start.idle();
        ShadowAlarmManager.ScheduledAlarm alarm = backupAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 600000L && alarm.triggerAtTime <= System.currentTimeMillis() + 600000L);

        before = System.currentTimeMillis();
        // Fired while appKilled is still false, so this is the same-process case that re-arms.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Start.idle();
        alarm = backupAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.triggerAtTime >= before + 300000L && alarm.triggerAtTime <= System.currentTimeMillis() + 300000L);
        assertFalse(uninstalled());

        // Marks the process as newly started, so the next firing takes the branch that cancels,
        // stops the UI and uninstalls.
        UMCJSAgentReceiverAlarm.setAppKilled(true);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Start.idle();
        assertNull(backupAlarm());
        // Scans every broadcast sent during the test; the -1 default keeps a STOP_UI without the
        // error-code extra from matching 6.
        boolean stopUi = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            stopUi |= "com.sec.enterprise.knox.cloudmdm.smdms.agent.STOP_UI".equals(i.getAction())
                    && i.getIntExtra("com.sec.enterprise.knox.cloudmdm.smdms.agent.STOP_UI.EXTRA_ERROR_CODE", -1) == 6;
        }
        assertTrue(stopUi);
        assertTrue(uninstalled());
    }

    /** LAUNCH_APP keeps the container apps; UNENROLLMENT_INTENT only logs. */
    @Test
    public void launchAppStoresContainerApps() throws Exception {
        // Expected back joined by semicolons in list order, giving
        // com.example.one;com.example.two.
        ArrayList<String> apps = new ArrayList<>();
        apps.add("com.example.one");
        apps.add("com.example.two");
        app.sendBroadcast(new Intent("com.sec.enterprise.knox.intent.action.LAUNCH_APP")
                .putStringArrayListExtra("com.sec.enterprise.knox.intent.extra.EXTRA_CONTAINER_APPLICATIONS", apps));
        // Sent after LAUNCH_APP; the checks below show it neither clears the stored list nor
        // uninstalls the agent.
        app.sendBroadcast(new Intent("com.sec.enterprise.knox.cloudmdm.smdms.agent.UNENROLLMENT_INTENT"));
        Start.idle();

        assertEquals("com.example.one;com.example.two",
                UMCJSAgentApp.getInstance().getProperty("user.extra_container_applications"));
        assertFalse(uninstalled());
    }
}

/*
 * Runs whole migrations: the app is booted with the source admin package and the update tool over
 * system databases held by ShadowSystemDatabases, enrolled with the migration flag, then driven by
 * broadcasts to MigrationReceiver and acknowledgement broadcasts. setUp resets static state in
 * MigrationEngine, UpdateService and the push jobs, so each test starts from the first update-tool
 * state. Results are read back from database rows, from the persisted migration state number
 * through state, and from the broadcasts sent, filtered by action through sent. Tests enroll
 * first, then send, then read.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import com.sec.enterprise.knox.UpdateService.IUpdate;
import com.sec.enterprise.knox.UpdateService.UpdateService;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.EnrollmentTest;
import com.sec.enterprise.knox.cloudmdm.smdms.core.push.PushJobsTest;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import host.ManagementServer;
import host.PackageHost;
import host.ShadowSystemDatabases;
import host.Start;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** Migration through 001's update tool, both apps in one run on the stand-in system databases. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    static final String SOURCE = "com.samsung.knoxpb.mdm";
    static final String KLMS = "com.samsung.klmsagent";
    /**
     * The ACK carries the update result in STATUS; these tests expect 0 after success, 8 after a
     * bad source signature and 1 after a database failure.
     */
    static final String ACK = "com.samsung.edm.intent.action.MYKNOX_UPDATE_COMPLETE";
    static final String STATUS = "com.samsung.edm.intent.extra.MYKNOX_UPDATE_STATUS";
    static final String DONE = "MIGRATION_PHASE_2_DONE_INTENT";

    private Application app;
    private int sourceUid;

    @Before
    public void setUp() throws Exception {
        System.setProperty("host.seconds", "60");
        System.setProperty("host.apkVersion", "1.0");
        ManagementServer.start();
        app = Start.boot();
        new SecurityUtils(app);
        AdminManager.getInstance().init(app, AdminManager.getInstance().getDefaultPolicyListener());
        // Reuses PushJobsTest.reset to clear push-job state left by earlier tests.
        new PushJobsTest().reset();
        // mInProgress is static; false makes each test begin outside a migration.
        MigrationEngine.mInProgress = false;
        // mState is private and static; reflection sets it to the first constant of its enum type,
        // whatever that type is named.
        Field state = UpdateService.class.getDeclaredField("mState");
        state.setAccessible(true);
        state.set(null, state.getType().getEnumConstants()[0]);
        assertTrue(PinningManager.getInstance(app).queryAndSaveCertificates());
    }

    @After
    public void tearDown() {
        System.clearProperty("host.apkVersion");
    }

    /** The migration device (source signed with signer, null: the expected one), then enrollment. */
    private void enroll(String signer) throws Exception {
        // A null signer signs the source with the expected certificate; a PEM path signs it with
        // that certificate instead.
        Start.migrationDevice(app, signer);
        // Read after migrationDevice installs the source; the tests use this uid to see who owns
        // the admin rows.
        sourceUid = app.getPackageManager().getApplicationInfo(SOURCE, 0).uid;
        app.sendBroadcast(EnrollmentTest.enroll(EnrollmentTest.JSON, true));
        Start.idle();
    }

    private void send(String action, int status) throws Exception {
        // An ACK is addressed by package and carries STATUS; any other action goes straight to
        // MigrationReceiver and ignores status.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (action.equals(ACK)) {
            intent.putExtra(STATUS, status);
        } else {
            intent.setComponent(new ComponentName(app, MigrationReceiver.class));
        }
        app.sendBroadcast(intent);
        Start.idle();
    }

    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private int state() {
        // -5 is returned when no state is stored, so a missing state cannot match the 3, 5 or 6
        // the tests assert.
        return MigrationEngine.readStateNumberFromPersistent(app, -5);
    }

    private IUpdate bindTool() throws Exception {
        // The array holds the binder handed to the callback; Start.idle lets the bind finish, and
        // the entry stays null if the service never connects.
        IBinder[] tool = new IBinder[1];
        app.bindService(new Intent("com.samsung.edm.intent.action.UPDATE_START").setPackage("com.sec.enterprise.knox.UpdateService"),
                new ServiceConnection() {
                    @Override public void onServiceConnected(ComponentName name, IBinder service) { tool[0] = service; }
                    @Override public void onServiceDisconnected(ComponentName name) { }
                }, 0);
        Start.idle();
        return IUpdate.Stub.asInterface(tool[0]);
    }

    @Test
    public void migrationMovesTheSourceAdminToTheAgent() throws Exception {
        enroll(null);
        send("DO_MIGRATION_NOW", 0);
        // Ownership must move: APPLICATION rows name the agent's uid and package, and none keep
        // the source uid.
        int agent = app.getApplicationInfo().uid;
        assertEquals(0, sent(ACK).get(0).getIntExtra(STATUS, -1));
        String applications = ShadowSystemDatabases.rows("enterprise.db", "APPLICATION");
        assertTrue(applications, applications.contains("adminUid=" + agent) && !applications.contains("adminUid=" + sourceUid));
        assertTrue(applications.contains("packageName=" + app.getPackageName()));
        assertTrue(ShadowSystemDatabases.rows("dmappmgr.db", "ApplicationIcon").contains("nameowner=" + agent));
        assertTrue(ShadowSystemDatabases.rows("enterprise.db", "LICENSE").contains("pkgName=" + app.getPackageName()));
        assertTrue(PackageHost.hasLicensePermissions(app.getPackageName()));
        // Success ends at state 5 with a DONE broadcast carrying code 0, after which KLMS and the
        // source are uninstalled.
        assertEquals(5, state());
        assertEquals(0, sent(DONE).get(0).getIntExtra("migration.result.code", -1));
        assertTrue(shadowOf(app.getPackageManager()).getDeletedPackages().containsAll(List.of(KLMS, SOURCE)));
    }

    @Test
    public void wrongSourceSignatureFailsValidation() throws Exception {
        // Signed with the server certificate, the source fails the admin check: ACK 8, state 6,
        // result code 1, and the source keeps its rows.
        enroll("../stubs/src/main/resources/host/server.pem");
        send("DO_MIGRATION_NOW", 0);
        assertEquals(8, sent(ACK).get(0).getIntExtra(STATUS, -1));
        assertEquals(6, state());
        assertEquals(1, sent(DONE).get(0).getIntExtra("migration.result.code", -1));
        assertTrue(sent(DONE).get(0).getStringExtra("migration.fail.log").startsWith("Old Admin Validation Failed"));
        assertTrue(ShadowSystemDatabases.rows("enterprise.db", "APPLICATION").contains("adminUid=" + sourceUid));
    }

    @Test
    public void databaseFailureRevertsTheUpdate() throws Exception {
        enroll(null);
        // Dropping ADMIN_INFO makes the database step throw; the update is reverted, so rows stay
        // with the source and the agent's package is never added.
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/system/enterprise.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DROP TABLE ADMIN_INFO");
        db.close();
        send("DO_MIGRATION_NOW", 0);
        assertEquals(1, sent(ACK).get(0).getIntExtra(STATUS, -1));
        assertTrue(sent(ACK).get(0).getStringExtra("com.samsung.edm.intent.extra.MYKNOX_UPDATE_ERRORLOG").startsWith("Failed with exception in upgradeEDM_DB"));
        String applications = ShadowSystemDatabases.rows("enterprise.db", "APPLICATION");
        assertTrue(applications, applications.contains("adminUid=" + sourceUid) && !applications.contains("packageName=" + app.getPackageName()));
    }

    @Test
    public void updateToolCallsCheckTheirCaller() throws Exception {
        enroll(null);
        IUpdate tool = bindTool();
        int klms = app.getPackageManager().getApplicationInfo(KLMS, 0).uid;
        // Calls from the KLMS uid or the source uid are refused; after the identity is reset to
        // null the calls run as the test's own process and succeed.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(klms).build());
        assertFalse(tool.applyPolicies());
        assertFalse(tool.cleanUp());
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(sourceUid).build());
        assertFalse(tool.startUpdate());
        ShadowBinder.setCallingIdentityForCurrentThread(null);
        assertTrue(tool.applyPolicies());
        // applyPolicies leaves the agent's admin row with canRemove=0, and cleanUp sets it back to
        // canRemove=1.
        assertTrue(ShadowSystemDatabases.rows("enterprise.db", "ADMIN_INFO").contains("UMCAdmin\n   canRemove=0"));
        assertTrue(tool.cleanUp());
        assertTrue(ShadowSystemDatabases.rows("enterprise.db", "ADMIN_INFO").contains("UMCAdmin\n   canRemove=1"));
    }

    @Test
    public void ackStatusesRetryLimitAndResume() throws Exception {
        // With the update action unbindable, no retry can reach the tool, so each failure ACK
        // leaves the state at 3.
        shadowOf(app).declareActionUnbindable("com.samsung.edm.intent.action.UPDATE_START");
        // Three failure ACKs in a row keep state 3 and send no DONE; the fourth goes past the
        // retry limit, giving state 6 and result code 1.
        for (int retry = 0; retry < 3; retry++) {
            send(ACK, 1);
            assertEquals(3, state());
        }
        assertTrue(sent(DONE).isEmpty());
        send(ACK, 1);
        assertEquals(6, state());
        assertEquals(1, sent(DONE).get(0).getIntExtra("migration.result.code", -1));
        // An ACK 0 that arrives after that failure still completes: state 5 and a second DONE with
        // code 0.
        send(ACK, 0);
        assertEquals(5, state());
        assertEquals(0, sent(DONE).get(1).getIntExtra("migration.result.code", -1));
        // ACK 8 goes straight to state 6.
        send(ACK, 8);
        assertEquals(6, state());
        // With state 5 stored, the alarm wake-up sends DONE again with code 0; it is the fourth
        // DONE, after those from the retry limit, ACK 0 and ACK 8.
        MigrationEngine.saveStateNumberToPersistent(app, 5);
        send(MigrationReceiver.MIGRATION_ALARM_WAKUP_CALL, 0);
        assertEquals(4, sent(DONE).size());
        assertEquals(0, sent(DONE).get(3).getIntExtra("migration.result.code", -1));
        // Several failure bits: handled as the enterprise DB failure, whose retries are spent.
        send(ACK, 1 + 4);
        assertEquals(6, state());
    }
}

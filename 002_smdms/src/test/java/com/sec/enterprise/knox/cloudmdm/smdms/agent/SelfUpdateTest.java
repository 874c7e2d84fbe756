/*
 * Exercises AgentUpdater, the preload app installer and the self-uninstaller against the local
 * server, which serves the APK named by host.apk with the version given in host.apkVersion. setUp
 * boots the app, clears static state through reset and requires PinningManager to save
 * certificates before any test runs. Blocking updater calls go through call, which runs them on a
 * worker thread while pumping the main looper, so main-looper work keeps running while the call
 * blocks. container adds a second user for the preload code, and the tests inspect AGENT.apk and
 * updateTimeStamp.ehk in the files directory as well as the package manager.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.migration.MigrationEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import host.ManagementServer;
import host.Start;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** Agent self-update, preload apps and the self-uninstaller (isMyKnox mode). */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    static final String NOTES = "org.example.preload.notes";
    static final String VIEWER = "org.example.preload.viewer";

    private Application app;
    private File agentApk;
    private File stamp;

    @Before
    public void setUp() throws Exception {
        ManagementServer.start();
        // Set before boot; the server serves this file as the agent APK until a test points
        // host.apk elsewhere.
        System.setProperty("host.apk", "examples/agent-update.apk");
        app = Start.boot();
        // reset is also the @After method; calling it here first clears what a previous test class
        // left in static fields.
        reset();
        assertTrue(PinningManager.getInstance(app).queryAndSaveCertificates());
        agentApk = new File(app.getFilesDir(), "AGENT.apk");
        // When a check finds no update it writes this file, and isTimeForUpdate then returns false
        // until the file is deleted, as updateCheckBranches shows.
        stamp = new File(app.getFilesDir(), "updateTimeStamp.ehk");
    }

    /** Static state outlives each test's app: reset it, as a new process would. */
    @After
    public void reset() throws Exception {
        // Cleared so a version set by one test cannot reach the next one.
        System.clearProperty("host.apkVersion");
        // With the static instance null, the next getInstance builds a new manager for the current
        // app.
        Field f = PinningManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // The profile cache is static; it is emptied so no profile from another test's enrollment
        // is found.
        f = ProfileStorage.class.getDeclaredField("profiles");
        f.setAccessible(true);
        ((Collection<?>) f.get(null)).clear();
        inProgress(false);
        // Re-enabling uninstall for the agent and NOTES undoes blocks left by earlier tests, so
        // later uninstall checks start from a known state.
        ApplicationPolicy policy = new EnterpriseDeviceManager(app).getApplicationPolicy();
        policy.setApplicationUninstallationEnabled(app.getPackageName());
        policy.setApplicationUninstallationEnabled(NOTES);
    }

    private static void inProgress(boolean migrating) throws Exception {
        Field f = MigrationEngine.class.getDeclaredField("mInProgress");
        f.setAccessible(true);
        f.setBoolean(null, migrating);
    }

    /** Runs a blocking updater call on its own thread while the main looper runs (30 s at most). */
    private static <T> T call(Callable<T> c) throws Exception {
        // The loop idles the looper every 20 ms and gives up after 30 s; task.get then waits one
        // more second, so a call that never ends fails with a timeout, and an exception thrown by
        // the call comes back wrapped in an ExecutionException.
        FutureTask<T> task = new FutureTask<>(c);
        new Thread(task).start();
        for (long end = System.currentTimeMillis() + 30000; !task.isDone() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    private void container() {
        // Adds user 100; preloadChecks shows install refusing before this user exists and passing
        // that check afterwards.
        shadowOf(app.getSystemService(UserManager.class)).addUser(100, "container", 0);
    }

    private boolean uninstalled() {
        return shadowOf(app.getPackageManager()).getDeletedPackages().contains(app.getPackageName());
    }

    /** The self-update in migration step 1, then the self-uninstaller on the replaced package: AGENT.apk removed, preload update run, migration woken. */
    @Test
    public void newerAgentIsDownloadedInstalledAndFinished() throws Exception {
        // Version 1.1 is newer than the installed 1.0, and persisted state 1 with mInProgress true
        // places the update inside migration step 1, which is why finishing it ends with the
        // migration wake-up broadcast.
        System.setProperty("host.apkVersion", "1.1");
        MigrationEngine.saveStateNumberToPersistent(app, 1);
        inProgress(true);
        AgentUpdater updater = new AgentUpdater(app);
        // A check that finds an update writes no time stamp.
        assertTrue(call(updater::isAgentUpdateAvailable));
        assertFalse(stamp.exists());
        assertTrue(call(updater::downloadAndInstallUpdate));
        // Idling lets the package-replaced flow reach the self-uninstaller, which removes
        // AGENT.apk and starts the preload update service, checked below.
        Start.idle();
        assertEquals("1.1", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
        assertFalse(agentApk.exists());
        assertEquals("com.sec.enterprise.knox.cloudmdm.smdms.agent.PreloadAppService.updatePreload",
                shadowOf(app).getNextStartedService().getAction());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.endsWith("PreloadAppService") && l.msg.equals("onDestroy")));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "MIGRATION_ALARM_WAKEUP".equals(i.getAction())));
    }

    /** Self-update branches against agent version 1.0: no update (time stamp written), server error, another package's APK. */
    @Test
    public void updateCheckBranches() throws Exception {
        AgentUpdater updater = new AgentUpdater(app);
        for (String version : new String[] {"1.0", "0.9", ""}) { // same, older, no version header
            System.setProperty("host.apkVersion", version);
            // Each no-update outcome writes the stamp, so isTimeForUpdate turns false; deleting
            // the stamp, which must succeed, resets it for the next version.
            assertFalse(version, call(updater::isAgentUpdateAvailable));
            assertFalse(updater.isTimeForUpdate());
            assertTrue(stamp.delete());
        }
        assertTrue(updater.isTimeForUpdate());
        System.setProperty("host.apkVersion", "1.1");
        // A file the server cannot serve counts as an error, and an error writes no stamp.
        System.setProperty("host.apk", "no-such.apk");
        assertFalse(call(updater::isAgentUpdateAvailable));
        assertFalse(stamp.exists());
        // An APK of another package is served as the update, so the install is refused and the
        // downloaded AGENT.apk does not remain.
        System.setProperty("host.apk", "assets/preload_notes.apk");
        assertFalse(call(updater::downloadAndInstallUpdate));
        assertFalse(agentApk.exists());
    }

    /** The preload service installs the listed APKs into the first container, blocks uninstall as listed, and stops. */
    @Test
    public void preloadAppsInstalledIntoContainer() throws Exception {
        // Without the container added first, the preload installer has no target, as preloadChecks
        // shows.
        container();
        new PreloadAppManager().installPreload(app);
        Start.idle();
        assertEquals(1, app.getPackageManager().getPackageInfo(NOTES, 0).versionCode);
        ApplicationPolicy policy = new EnterpriseDeviceManager(app).getApplicationPolicy();
        // NOTES is listed as uninstall-blocked and VIEWER is not, so removal fails for one and
        // succeeds for the other.
        assertFalse(policy.uninstallApplication(NOTES, false));
        assertTrue(policy.uninstallApplication(VIEWER, false));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.endsWith("PreloadAppService") && l.msg.equals("onDestroy")));
    }

    /** Preload checks in their order: container, update only, minimum platform version, region, already current. */
    @Test
    public void preloadChecks() throws Exception {
        // The info with a null minimum version and both flags false; the first call fails for lack
        // of a container, and the second, update only, is refused as well.
        PreloadAppInfo viewer = new PreloadAppInfo("Viewer", "preload_viewer.apk", "1", VIEWER, null, false, false);
        assertFalse(viewer.install(app, false));
        container();
        assertFalse(viewer.install(app, true));
        // 3.0 is above the platform version and x is not a version at all; both are refused.
        for (String min : new String[] {"3.0", "x"}) {
            assertFalse(min, new PreloadAppInfo("Viewer", "preload_viewer.apk", "1", VIEWER, min, true, false).install(app, false));
        }
        // The region check reads persist.omc.country_code; with an empty value the install goes
        // through, and repeating it fails because the app is already current.
        ShadowSystemProperties.override("persist.omc.country_code", "China");
        assertFalse(viewer.install(app, false));
        ShadowSystemProperties.override("persist.omc.country_code", "");
        assertTrue(viewer.install(app, false));
        assertFalse(viewer.install(app, false));
    }

    /** The self-uninstaller without an enrollment: express there at boot, or only replaced, keeps the agent; boot without it uninstalls. */
    @Test
    public void bootWithoutExpressUninstallsAgent() throws Exception {
        // With the admin active, a boot while express is present and a removal marked as replacing
        // both leave the agent installed.
        ComponentName admin = new ComponentName(app, UMCAdmin.class);
        new EnterpriseDeviceManager(app).setActiveAdmin(admin, false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.sec.enterprise.knox.express"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        Start.idle();
        assertFalse(uninstalled());
        // Once the express package is really gone, the next boot deactivates the admin and then
        // uninstalls the agent.
        shadowOf(app.getPackageManager()).deletePackage("com.sec.enterprise.knox.express");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Start.idle();
        assertFalse(UMCAdmin.isAdminActive(app));
        assertTrue(uninstalled());
    }
}

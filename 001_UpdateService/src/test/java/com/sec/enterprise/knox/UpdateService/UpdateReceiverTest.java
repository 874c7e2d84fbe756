/*
 * Sends package-removed broadcasts to UpdateReceiver and checks which packages the shadow package
 * manager records as deleted. uninstalledAfter installs the licence agent package, sends the
 * broadcast, runs the main looper and completes pending uninstalls, then returns the deleted set.
 * Removing the agent package is expected to delete the licence agent and this app. A replacement
 * of the agent, or the removal of another package, deletes nothing.
 */
package com.sec.enterprise.knox.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import host.Start;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** The agent's removal through UpdateReceiver as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateReceiverTest {

    private Set<String> uninstalledAfter(Intent intent) throws Exception {
        Application app = Start.boot();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo licenceAgent = new PackageInfo();
        licenceAgent.packageName = "com.samsung.klmsagent";
        pm.installPackage(licenceAgent);
        app.sendBroadcast(intent);
        // The broadcast is delivered through the main looper, so the receiver has not run until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Uninstall requests stay pending in the shadow package manager until this call, and only
        // then show up in getDeletedPackages.
        pm.doPendingUninstallCallbacks();
        return pm.getDeletedPackages();
    }

    private static Intent agentRemoved() {
        return new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.sec.enterprise.knox.cloudmdm.smdms.agent.global.myknox"));
    }

    @Test
    public void agentRemovedUninstallsLicenceAgentAndSelf() throws Exception {
        assertEquals(Set.of("com.samsung.klmsagent", "com.sec.enterprise.knox.UpdateService"),
                uninstalledAfter(agentRemoved()));
    }

    @Test
    public void agentReplacedOrOtherPackageRemovedUninstallsNothing() throws Exception {
        // With EXTRA_REPLACING set to true the agent is being updated rather than removed, so the
        // deleted set is expected to be empty.
        assertEquals(Set.of(), uninstalledAfter(agentRemoved().putExtra(Intent.EXTRA_REPLACING, true)));
        assertEquals(Set.of(), uninstalledAfter(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:other"))));
    }
}

/*
 * Checks the Application that Robolectric builds from the manifest: it is the UMCJSAgentApp
 * singleton, runs in isMyKnox mode with process suffix myknox.global, and has already built its
 * security, GCM, push, updater and policy modules. It also shows that start-up leaves
 * SppMessageReceiver enabled. No setup is needed, since the test only reads state made while the
 * application was created.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import com.sec.enterprise.knox.cloudmdm.smdms.spp.SppMessageReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's Application builds every module. */
@RunWith(RobolectricTestRunner.class)
public class UMCJSAgentAppTest {

    @Test
    public void startBuildsEveryModule() {
        UMCJSAgentApp app = (UMCJSAgentApp) RuntimeEnvironment.getApplication();
        assertSame(app, UMCJSAgentApp.getInstance());
        assertTrue(UMCJSAgentApp.isMyKnox);
        assertEquals("myknox.global", UMCJSAgentApp.getProcessSuffix());
        assertNotNull(app.getSecurityModule());
        assertNotNull(app.getGcmManager());
        assertNotNull(app.getPushManager());
        assertNotNull(app.getUpdatorModule());
        assertNotNull(app.getPolicyModule());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, SppMessageReceiver.class)));
    }
}

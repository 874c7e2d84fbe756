/*
 * Uses Robolectric shadows for two checks. The first is that JSService is started by the first key
 * given to startService and stopped only when the last held key is released, and that stopApp on
 * the agent's package is refused while any key is held. The second is that the universal and
 * update receivers write their intents to the log. A static LogSink appends each log line to a
 * thread-safe list, so the broadcast test can search the joined text.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UniversalIntentsReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.util.LogSink;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JSService runs while a key holds it; UniversalIntentsReceiver and UMCJSAgentUpdatorReceiver log their intents. */
@RunWith(RobolectricTestRunner.class)
public class JSServiceTest {

    static final List<String> log = new CopyOnWriteArrayList<>();
    static final LogSink SINK = new LogSink("test") {
        @Override public void log(int priority, String tag, String msg) { log.add(tag + " " + msg); }
    };

    @Test
    public void serviceRunsWhileAnyKeyHoldsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationPolicy policy = ((EnterpriseDeviceManager) app.getSystemService("enterprise_policy")).getApplicationPolicy();
        // The key set is static and outlives a single test, so it is emptied first; a key left
        // over from earlier would keep the service from stopping at the end.
        JSService.getHashSet().clear();

        JSService.startService(app, "script1_fn");
        JSService.startService(app, "script2_fn");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JSService.class.getName(), started.getComponent().getClassName());
        // The second startService only adds its key and does not start the service again, so
        // exactly one start intent is queued.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(policy.stopApp(app.getPackageName()));
        JSService service = Robolectric.buildService(JSService.class, started).create().get();
        assertSame(service, JSService.instance);
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1));

        JSService.stopService(app, "script1_fn");
        // Neither a released key while script2_fn is still held nor an unknown key stops the
        // service, so no stop intent is queued yet.
        JSService.stopService(app, "unknown_fn");
        assertNull(shadowOf(app).getNextStoppedService());
        JSService.stopService(app, "script2_fn");
        assertEquals(JSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(JSService.getHashSet().isEmpty());
        assertTrue(policy.stopApp(app.getPackageName()));
    }

    @Test
    public void universalAndUpdatorReceiversLogTheirIntents() {
        Application app = RuntimeEnvironment.getApplication();
        Logger.addLogger(SINK);
        // The list is static and shared, so lines from an earlier run would otherwise satisfy the
        // contains checks below.
        log.clear();
        app.sendBroadcast(new Intent("com.example.ANY_ACTION").setComponent(new ComponentName(app, UniversalIntentsReceiver.class)));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Broadcast receivers run on the main looper, which must be idled before the log holds
        // their lines.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log.toString(), log.toString().contains("UniversalEDMIntentsReceiver com.example.ANY_ACTION"));
        assertTrue(log.toString().contains("AGENT IS SUCCESSFULLY UPDATED"));
    }
}

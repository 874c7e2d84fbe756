/*
 * Checks that device operations which cannot reach the server are kept in
 * PendingNetworkOperations.dat and replayed on a connectivity change. setUp starts the management
 * server and builds the processor through restart, which clears its static list and instance so
 * getInstance loads only from the file, as a new process would. Tests queue operations with
 * addPendingOperation, send a CONNECTIVITY_CHANGE broadcast and run the main looper until the file
 * shows the expected change. server stops or restarts the HTTP server so a PUT can fail first and
 * succeed later, and receiverState shows NetworkEventReceiver enabled while work waits and back to
 * default once the queue is empty.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerAccessTest;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import host.ManagementServer;
import java.lang.reflect.Field;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A failed device PUT stays in PendingNetworkOperations.dat and NetworkEventReceiver runs it again. */
@RunWith(RobolectricTestRunner.class)
public class PendingNetworkOperationTest {

    private static final String URL = "https://localhost/v2";
    private ManagementServer server;
    private Context ctx;
    private PendingNetworkOperationProcessor pnop;

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        ctx = RuntimeEnvironment.getApplication();
        ServerAccessTest.pin(ctx);
        pnop = restart();
    }

    /** The processor's state is static: a new process starts from the file alone. */
    private PendingNetworkOperationProcessor restart() throws Exception {
        // Both static fields are cleared: resetting only instance would keep the old list in
        // memory and hide whether the file alone restores the operations.
        Field ops = PendingNetworkOperationProcessor.class.getDeclaredField("pendingOperations");
        ops.setAccessible(true);
        ops.set(null, new ArrayList<PendingNetworkOperation>());
        PendingNetworkOperationProcessor.instance = null;
        return PendingNetworkOperationProcessor.getInstance(ctx);
    }

    private String file() {
        // Reads the whole file on each call, so every check in a connectivityChange condition sees
        // what the processor last wrote.
        return Utils.readFile(ctx.getFilesDir().getAbsolutePath() + "/PendingNetworkOperations.dat");
    }

    private int receiverState() {
        return ctx.getPackageManager().getComponentEnabledSetting(new ComponentName(ctx, NetworkEventReceiver.class));
    }

    /** Sends CONNECTIVITY_CHANGE and runs the main looper until done holds (at most 20 s). */
    private void connectivityChange(BooleanSupplier done) throws Exception {
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", false));
        // The condition is checked every 20 ms for up to 20 s, and the final idle delivers
        // anything posted after the last check; a timeout does not fail here, the caller's
        // assertions do.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the management server stand-in, or starts it again on its port. */
    private void server(boolean up) throws Exception {
        // Stopping shuts the MockWebServer down and also clears the static running field, so the
        // later ManagementServer.start call with up true is not left holding the shut-down
        // instance.
        Field running = ManagementServer.class.getDeclaredField("running");
        running.setAccessible(true);
        if (up) {
            server = ManagementServer.start();
        } else {
            Field web = ManagementServer.class.getDeclaredField("server");
            web.setAccessible(true);
            ((MockWebServer) web.get(server)).shutdown();
            running.set(null, null);
        }
    }

    private Device device(String id) throws Exception {
        // Minimal device JSON with only an id and profile.pushId; the second test reads push-pend2
        // back from the server to prove the queued PUT carried this body.
        return ServerUtils.parseJson("{\"id\":\"" + id + "\",\"profile\":{\"pushId\":\"push-" + id + "\"}}", Device.class);
    }

    @Test
    public void pendingPutThenDeleteRunInOrderOnConnectivityChange() throws Exception {
        pnop.addPendingOperation(NetworkOperation.UPDATE_DEVICE, device("pend1"), URL, "alias");
        pnop.addPendingOperation(NetworkOperation.DELETE_DEVICE, device("pend1"), URL, "alias");
        // Each add writes the file before any network attempt, so both operations are on disk and
        // the receiver is enabled before connectivity changes.
        assertTrue(file().contains("UPDATE_DEVICE") && file().contains("DELETE_DEVICE"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

        // The PUT succeeds and starts the DELETE, which succeeds (no 404) only for the device the PUT stored.
        connectivityChange(() -> !file().contains("pend1"));
        assertFalse(file().contains("pend1"));
        assertFalse(server.devices.containsKey("pend1"));
        assertTrue(pnop.isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, receiverState());
    }

    @Test
    public void failedPutKeptAcrossRestartAndSentWhenServerIsBack() throws Exception {
        server(false);
        try {
            pnop.addPendingOperation(NetworkOperation.UPDATE_DEVICE, device("pend2"), URL, "alias");
            // With the server down the PUT fails once and the entry stays with retryCount 1; the
            // match depends on the file's pretty-printed form, with spaces around the colon.
            connectivityChange(() -> file().contains("\"retryCount\" : 1"));
            assertTrue(file(), file().contains("\"retryCount\" : 1"));
            assertTrue(file().contains("pend2"));
        } finally {
            server(true);
        }
        // The restarted server has nothing yet: bringing it back does not resend the PUT, only the
        // next connectivity change does.
        assertFalse(server.devices.containsKey("pend2"));

        // Drops the processor's in-memory state, so the PUT sent below can only come from the
        // file.
        pnop = restart();
        assertFalse(pnop.isEmpty());
        connectivityChange(() -> !file().contains("pend2"));
        assertEquals("push-pend2", server.devices.get("pend2").getAsJsonObject("profile").get("pushId").getAsString());
        assertTrue(pnop.isEmpty());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, receiverState());
    }
}

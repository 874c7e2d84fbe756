/*
 * Runs the agent's network managers against a local ManagementServer started for each test. Each
 * test triggers a GSLB lookup or a device, policy, report or content-transfer call, and waits for
 * the result through one listener registered with both GslbManager and MDMManager. The listener
 * turns every callback into a string naming the operation and its outcome, stored in a shared
 * list. next() pumps the main looper until one more string appears, so results are read in the
 * order the calls finish. Pins are loaded fresh into the pinning singleton before each test, and
 * the listener is removed afterwards because the managers are singletons.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import host.ManagementServer;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Server access through the agent's classes against the management server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerAccessTest {

    private ManagementServer server;
    private Context ctx;
    /**
     * Copy-on-write because callbacks may append while next() reads the list on the test thread.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final NetworkOperationListener listener = new NetworkOperationListener() {
        @Override public void onNetworkOperationSuccess(NetworkOperation op) { results.add(op + " SUCCESS"); }
        @Override public void onNetworkOperationFailure(NetworkOperation op, NetworkOperation.ReturnCode rc, int code) {
            results.add(op + " " + rc + " " + code);
        }
        // Hands the key back unchanged; these tests do not react to property changes.
        @Override public Enum<?> onPropertyChange(Enum<?> key) { return key; }
    };

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        ctx = RuntimeEnvironment.getApplication();
        pin(ctx);
        GslbManager.getInstance().addObserver(listener);
        MDMManager.getInstance().addObserver(listener);
        // Points MDM calls at the local server; GSLB lookups are checked separately to resolve to
        // localhost:443.
        MDMManager.getInstance().setUrl("https://localhost/v2");
    }

    /**
     * Each test has a new Application: the pinning singleton takes this one's and its pins, as
     * the managers' first use does on the device.
     */
    public static void pin(Context ctx) throws Exception {
        // The private static instance field is cleared through reflection, so getInstance builds a
        // new singleton bound to ctx. The assert stops setup if the pins cannot be fetched and
        // saved.
        Field pins = PinningManager.class.getDeclaredField("instance");
        pins.setAccessible(true);
        pins.set(null, null);
        assertTrue(PinningManager.getInstance(ctx).queryAndSaveCertificates());
    }

    @After
    public void tearDown() {
        GslbManager.getInstance().removeObserver(listener);
        MDMManager.getInstance().removeObserver(listener);
    }

    /** Runs the main looper until the next observer result arrives (at most 20 s). */
    private String next() throws InterruptedException {
        // n is the 1-based position of the awaited entry, so only a result added after this call
        // counts; an entry already in the list is never returned.
        int n = results.size() + 1;
        long end = System.currentTimeMillis() + 20000;
        while (results.size() < n && System.currentTimeMillis() < end) {
            // Idling runs whatever has been posted to the paused main looper; the short sleep
            // gives background work time between pumps.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Returns the word timeout instead of throwing, so the caller's assertEquals reports it as
        // an ordinary mismatch.
        return results.size() < n ? "timeout" : results.get(n - 1);
    }

    @Test
    public void gslbLookupStoresEachServiceEndpoint() throws Exception {
        // Each row holds the service name passed to lookup, the operation reported to the
        // observer, and the endpoint then stored for that name. Both proxy services report
        // GSLB_PROXY_LOOKUP.
        String[][] expected = {{"segd-api", "GSLB_SEG_LOOKUP", "https://localhost:443/v2"},
                {"umc-cdn", "GSLB_UMC_LOOKUP", "https://localhost:443"},
                {"segp-api", "GSLB_PROXY_LOOKUP", "https://localhost:443/v1"},
                {"myknoxapi", "GSLB_PROXY_LOOKUP", "https://localhost:443/proxy/myknox/umc"}};
        for (String[] e : expected) {
            GslbManager.getInstance().lookup(ctx, e[0]);
            assertEquals(e[1] + " SUCCESS", next());
            assertEquals(e[2], GslbManager.getStoredValue(ctx, e[0]));
        }
    }

    @Test
    public void gslbErrorReplyReachesFailureObserver() throws Exception {
        GslbManager.getInstance().lookup(ctx, "no-such-api");
        // An unknown service name gets the server's 404, reported under GSLB_SEG_LOOKUP with the
        // HTTP status as the code.
        assertEquals("GSLB_SEG_LOOKUP FAILURE 404", next());
    }

    @Test
    public void pinnedCallAcceptedUnpinnedRejectedAndPinsQueriedAgain() throws Exception {
        MDMManager.getInstance().postReport(ctx, "alias", "d0", ServerConstants.REPORT_TYPE.EVENT, "ping", "0", "ok");
        assertEquals("EVENT_REPORT SUCCESS", next());

        // No pins stored: strict mode rejects the server with "[pinning]", the handler queries again.
        Context pinCtx = ctx.getApplicationContext();
        pinCtx.getSharedPreferences("pintrust", 0).edit().clear().commit();
        MDMManager.getInstance().queryDevice(ctx, "alias", "d0");
        assertEquals("GET_DEVICE FAILURE " + NetworkOperation.unknownErrorCode, next());
        // A non-empty shelf entry after the failed call shows the pins were fetched and saved
        // again, which is why the next report goes through.
        assertTrue(!pinCtx.getSharedPreferences("pintrust", 0).getString("shelf", "").isEmpty());
        MDMManager.getInstance().postReport(ctx, "alias", "d0", ServerConstants.REPORT_TYPE.EVENT, "ping", "0", "again");
        assertEquals("EVENT_REPORT SUCCESS", next());

        // Stored pins that break the trust manager setup: the call fails, it does not go out unpinned.
        pinCtx.getSharedPreferences("pintrust", 0).edit().putString("shelf", android.util.Base64.encodeToString(
                "{\"data\":[{\"URL\":[\"localhost:443\"],\"CA\":null}]}".getBytes(), 2)).commit();
        MDMManager.getInstance().queryDevice(ctx, "alias", "d0");
        assertEquals("GET_DEVICE FAILURE " + NetworkOperation.unknownErrorCode, next());
    }

    @Test
    public void deviceUpdateQueryDelete() throws Exception {
        MDMManager mdm = MDMManager.getInstance();
        // Built from JSON so that the nested profile carries the pushId the server stores and
        // later returns.
        Device device = ServerUtils.parseJson("{\"id\":\"dev1\",\"profile\":{\"pushId\":\"push1\"}}", Device.class);
        mdm.updateDevice(ctx, "alias", device);
        assertEquals("UPDATE_DEVICE SUCCESS", next());
        assertEquals("push1", server.devices.get("dev1").getAsJsonObject("profile").get("pushId").getAsString());

        mdm.queryDevice(ctx, "alias", "dev1");
        assertEquals("GET_DEVICE SUCCESS", next());
        assertEquals("push1", mdm.getDevice().getProfile().getPushId());

        mdm.deleteDevice(ctx, "push1", "dev1");
        assertEquals("DELETE_DEVICE SUCCESS", next());
        // Repeating the delete and then querying both get 404, showing the record is gone on the
        // server.
        mdm.deleteDevice(ctx, "push1", "dev1");
        assertEquals("DELETE_DEVICE FAILURE 404", next());
        mdm.queryDevice(ctx, "alias", "dev1");
        assertEquals("GET_DEVICE FAILURE 404", next());
    }

    @Test
    public void policiesAndReports() throws Exception {
        server.addPolicy("p1", "{\"type\":\"js\",\"scriptId\":\"p1\",\"script\":\"1;\"}");
        MDMManager mdm = MDMManager.getInstance();
        mdm.getPolicies(ctx, "alias", "dev1", "user@example.com");
        assertEquals("GET_POLICIES SUCCESS", next());
        // The assertion expects the agent's container to keep the server's order: the last
        // policy's signature on the server must equal the element at the same index.
        assertEquals(server.policies.get(server.policies.size() - 1).get("signature").getAsString(),
                mdm.getPolicyContainer().getElements().get(server.policies.size() - 1).getSignature());

        mdm.postPolicyReport(ctx, "alias", "dev1", "p1", "{\"result\":0}", "applied");
        assertEquals("POLICY_REPORT SUCCESS", next());
        assertTrue(server.reports.get(server.reports.size() - 1).contains("applied"));
        mdm.postReport(ctx, "alias", "dev1", ServerConstants.REPORT_TYPE.ERROR, "enroll", "E1", "failed");
        assertEquals("ERROR_REPORT SUCCESS", next());
        assertTrue(server.reports.get(server.reports.size() - 1).contains("E1"));
        // ISO 8601 in UTC, with milliseconds.
        assertTrue(server.reports.get(server.reports.size() - 1).matches("(?s).*\"timestamp\":\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z\".*"));
    }

    @Test
    public void contentTransferHeadReturnsRequestedHeaders() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final ContentTransferResponseInfo[] info = new ContentTransferResponseInfo[1];
        // Either callback releases the latch, so a failed transfer also ends the wait and is then
        // caught by the status check.
        ContentTransferManager ctm = new ContentTransferManager(ctx, 7, new ContentTransferListener() {
            @Override public void onTransferSuccess(ContentTransferResponseInfo i) { info[0] = i; done.countDown(); }
            @Override public void onTransferFailure(ContentTransferResponseInfo i) { info[0] = i; done.countDown(); }
            @Override public void onTransferProgress(long jobId, int step, long total) { }
        });
        // The two header names registered before requestTransferTo are the ones the test later
        // finds in the response bundle.
        ctm.requestTransfer("Content-Length");
        ctm.requestTransfer("x-amz-meta-apk-version");
        ctm.requestTransferTo("https://localhost/myknox", ctx.getFilesDir() + "/agentHeader.temp");
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(200, info[0].status);
        assertEquals("1.0.0", info[0].getResponseBundle().getString("x-amz-meta-apk-version"));
        assertNotNull(info[0].getResponseBundle().getString("Content-Length"));
    }
}

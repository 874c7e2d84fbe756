/*
 * Runs UPDATE_POLICY pushes end to end against an in-process ManagementServer. setUp boots the
 * app, saves pinned certificates, enrolls the device and adds the signed report policy. Each test
 * serves one example policy, enqueues a push for the enrolled profile, then idles the host until a
 * posted report contains the expected text. tearDown clears the statics the push and script engine
 * keep (policyFailed, isMyKnox, engineMap). Reports are matched by substring, so counts depend on
 * how many posted reports contain the text.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.EnrollmentTest;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSPersistentReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.PolicyScriptHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import host.ManagementServer;
import host.Start;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * UPDATE_POLICY push: signed policy fetched, verified, run in the sandbox, its report posted;
 * Each script API object, run from the example policies through the push.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    private ManagementServer server;
    private Application app;
    /**
     * Used only for its reset() of the push statics; its own setUp never runs here.
     */
    private final PushJobsTest jobs = new PushJobsTest();

    @Before
    public void setUp() throws Exception {
        System.setProperty("host.seconds", "60");
        server = ManagementServer.start();
        server.policies.clear();
        server.reports.clear();
        PolicyUpdateProcessor.policyFailed = false;
        app = Start.boot();
        new SecurityUtils(app);
        AdminManager.getInstance().init(app, AdminManager.getInstance().getDefaultPolicyListener());
        jobs.reset();
        // Deleting these persisted files keeps another test's queue, alarms and profiles from
        // being picked up by this app.
        for (String file : new String[] {"push.dat", "alarm.dat", "profile.dat"}) {
            app.deleteFile(file);
        }
        // The enrollment below talks to the server, so pinning must succeed first; the assertion
        // stops the test here if it fails.
        assertTrue(PinningManager.getInstance(app).queryAndSaveCertificates());
        app.sendBroadcast(EnrollmentTest.enroll(EnrollmentTest.JSON, true));
        Start.idle();
        // The report policy is what a plain push runs; any test that calls serve replaces it.
        server.addPolicy("report", new String(Files.readAllBytes(Paths.get("examples/policies/report.json")), "UTF-8"));
    }

    @After
    public void tearDown() throws Exception {
        jobs.reset();
        server.policies.clear();
        PolicyUpdateProcessor.policyFailed = false;
        UMCJSAgentApp.isMyKnox = true;
        PolicyScriptHandler.engineMap.clear();
    }

    /** Serves only the example policy (a file under examples/), signed. */
    private void serve(String file) throws Exception {
        server.policies.clear();
        // The regex strips any leading directory and the .json suffix to form the policy name,
        // e.g. policies/throws.json becomes throws.
        server.addPolicy(file.replaceAll(".*/|\\.json$", ""), new String(Files.readAllBytes(Paths.get("examples/" + file)), "UTF-8"));
    }

    private long reports(String text) {
        return server.reports.stream().filter(r -> r.contains(text)).count();
    }

    private boolean waitFor(String text) throws Exception {
        // Idles at most 20 times and stops as soon as one matching report exists, so a report that
        // never comes fails after a bounded wait instead of hanging.
        for (int i = 0; i < 20 && reports(text) == 0; i++) {
            Start.idle();
        }
        return reports(text) > 0;
    }

    private boolean pushAndWaitFor(String text) throws Exception {
        // Same JSON shape a push carries: the message type plus the profile id as sourceId.
        PushManager.getInstance(app).enqueueFromJson(new JSONObject().put("message", "UPDATE_POLICY").put("sourceId", PushJobsTest.PROFILE));
        return waitFor(text);
    }

    @Test
    public void signedPolicyReportsToServer() throws Exception {
        assertTrue(pushAndWaitFor("report policy ran"));
        // A finished job must also leave the push queue empty.
        assertTrue(PushStorage.peekNext(app) == null);
    }

    @Test
    public void badSignatureSendsErrorReportAndAppliesNothing() throws Exception {
        String signature = server.policies.get(0).get("signature").getAsString();
        // Replaces the first two characters with ff, or with 00 unless they already were 00, so
        // the signature always changes while the policy body stays the same.
        server.policies.get(0).addProperty("signature", (signature.startsWith("00") ? "ff" : "00") + signature.substring(2));
        assertTrue(pushAndWaitFor("Signature Verification of Policy File Failed"));
        // No report from the script itself shows that nothing from the policy ran.
        assertFalse(server.reports.stream().anyMatch(r -> r.contains("report policy ran")));
    }

    @Test
    public void malformedPolicySendsErrorReport() throws Exception {
        serve("malformed-policy.json");
        assertTrue(pushAndWaitFor("Malformed JSON Policy Request"));
        assertEquals(0, reports("malformed: ran"));
    }

    @Test
    public void throwingScriptPostsItsErrorDetail() throws Exception {
        serve("policies/throws.json");
        assertTrue(pushAndWaitFor("Error: policy failed on purpose"));
        // The line before the throw is reported exactly once, so the script runs up to the error
        // and no further.
        assertEquals(1, reports("throws: before the error"));
    }

    @Test
    public void internalFileAndComponentObjects() throws Exception {
        serve("policies/internal.json");
        assertTrue(pushAndWaitFor("internal: receivers 0"));
        // Each serve replaces the single served policy, so the next push runs only the newly
        // served file.
        serve("policies-myknox/file.json");
        assertTrue(pushAndWaitFor("file: downloaded true, 1367 bytes, subject CN=Management server stand-in"));
        serve("policies/component.json");
        // The expected component is read from the AdminManager entry for the enrolled server, so
        // it is not hard-coded.
        String admin = AdminManager.getInstance().getAdmin("https://localhost/v2").getAppAdminInfo().mCN.flattenToString();
        assertTrue(pushAndWaitFor("component: admin " + admin + "\""));
    }

    @Test
    public void intentReceiversDynamicPersistentAndAfterRestart() throws Exception {
        serve("policies/intent.json");
        assertTrue(pushAndWaitFor("persistent [edm.intent.action.license.status]"));
        app.sendBroadcast(new Intent("android.intent.action.BATTERY_CHANGED").putExtra("level", 80));
        assertTrue(waitFor("intent: received android.intent.action.BATTERY_CHANGED level 80"));
        // An explicit component sends the licence broadcast straight to JSPersistentReceiver.
        Intent licence = new Intent("edm.intent.action.license.status").setComponent(new ComponentName(app, JSPersistentReceiver.class));
        app.sendBroadcast(licence);
        assertTrue(waitFor("intent: persistent receiver ran for edm.intent.action.license.status"));
        // A restart: no engine left; the saved script runs again and the stored function still answers.
        PolicyScriptHandler.engineMap.clear();
        AdminManager.getInstance().init(app, AdminManager.getInstance().getDefaultPolicyListener());
        assertTrue(waitFor("intent: receivers [intent]onBattery"));
        assertEquals(2, reports("persistent [edm.intent.action.license.status]"));
        app.sendBroadcast(licence);
        Start.idle();
        // Greater than 1 because the receiver already reported once before the restart.
        assertTrue(reports("intent: persistent receiver ran") > 1);
    }

    @Test
    public void attestationAndVpnCallback() throws Exception {
        serve("policies/attestation.json");
        assertTrue(pushAndWaitFor("attestation: result 0 for nonce nonce-1234"));
        serve("policies/callback.json");
        assertTrue(pushAndWaitFor("callback: vpn office type 1 is CONNECTED"));
        // A callback that returns null leaves the engine's thread alive for the next one.
        server.policies.clear();
        // The inline script returns null from the callback, then calls updateStatus twice; a
        // report for b proves the engine still answered after the first null.
        server.addPolicy("callback", "{\"type\":\"script\",\"scriptId\":\"callback\",\"script\":\"var cb = JSCallback"
                + ".createEnterpriseVpnStatusCallback(function (name) { Report.send('null callback: ' + name); return null; });"
                + " cb.updateStatus('a', 1, 'x'); cb.updateStatus('b', 1, 'x');\"}");
        assertTrue(pushAndWaitFor("null callback: b"));
        // Without the attestation service the script goes on, with no Attestation object.
        shadowOf(app).declareActionUnbindable("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
        serve("policies/attestation.json");
        assertTrue(pushAndWaitFor("startAttestation"));
    }

    @Test
    public void myKnoxUtility() throws Exception {
        serve("policies-myknox/myknox.json");
        assertTrue(pushAndWaitFor("myknox: polling 7200, migrating false, state [-5]No migration, wallpaper "));
        assertTrue(reports("myknoxcontainerwallpaper.png, location null") > 0);
        server.policies.clear();
        server.addPolicy("unenroll", "{\"type\":\"script\",\"scriptId\":\"unenroll\",\"script\":\"MyKnoxUtility.triggerUnenrollment();\"}");
        PushManager.getInstance(app).enqueueFromJson(new JSONObject().put("message", "UPDATE_POLICY").put("sourceId", PushJobsTest.PROFILE));
        // Unenrollment deletes the device on the server; this idles at most 20 times until the
        // device entry is gone.
        for (int i = 0; i < 20 && server.devices.containsKey(PushJobsTest.DEVICE); i++) {
            Start.idle();
        }
        assertNull(server.devices.get(PushJobsTest.DEVICE));
    }

    @Test
    public void sandboxBlocksClassesMethodsAndIntentsOutsideMyKnox() throws Exception {
        serve("sandbox/intent.json");
        assertTrue(pushAndWaitFor("intent: sticky null, receivers 1"));
        // The same script now sees no receivers; tearDown restores isMyKnox to true.
        UMCJSAgentApp.isMyKnox = false;
        assertTrue(pushAndWaitFor("intent: sticky null, receivers 0"));
        serve("sandbox/class.json");
        assertTrue(pushAndWaitFor("[JavaPackage java.lang.Runtime]"));
        serve("sandbox/method.json");
        assertTrue(pushAndWaitFor("Cannot find function getFilesDir"));
        // Neither blocked script got far enough to post its own success line.
        assertEquals(0, reports("class: runtime") + reports("method: files in"));
    }

    @Test
    public void scriptStoppedAtTimeLimit() throws Exception {
        serve("sandbox/timeout.json");
        assertTrue(pushAndWaitFor("JS execution timed out"));
    }
}

package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.EnrollmentInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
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

/** A5 UPDATE_POLICY push: signed policy fetched, verified, run in the sandbox, its report posted. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    private ManagementServer server;
    private Application app;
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
        for (String file : new String[] {"push.dat", "alarm.dat", "profile.dat"}) {
            app.deleteFile(file);
        }
        assertTrue(PinningManager.getInstance(app).queryAndSaveCertificates());
        app.sendBroadcast(new Intent("com.sec.enterprise.knox.cloudmdm.smdms.agent.ENROLLMENT_INTENT")
                .putExtra("migration_flag", true)
                .putExtra("com.sec.enterprise.knox.cloudmdm.smdms.agent.EXTRA_ENROLLMENT_INFO",
                        Start.parcelable(EnrollmentInfo.class.getName(), "examples/enroll-myknox.json")));
        Start.idle();
        server.addPolicy("report", new String(Files.readAllBytes(Paths.get("examples/policies/report.json")), "UTF-8"));
    }

    @After
    public void tearDown() throws Exception {
        jobs.reset();
        server.policies.clear();
        PolicyUpdateProcessor.policyFailed = false;
    }

    private boolean pushAndWaitFor(String text) throws Exception {
        PushManager.getInstance(app).enqueueFromJson(new JSONObject().put("message", "UPDATE_POLICY").put("sourceId", PushJobsTest.PROFILE));
        for (int i = 0; i < 20 && server.reports.stream().noneMatch(r -> r.contains(text)); i++) {
            Start.idle();
        }
        return server.reports.stream().anyMatch(r -> r.contains(text));
    }

    @Test
    public void signedPolicyReportsToServer() throws Exception {
        assertTrue(pushAndWaitFor("report policy ran"));
        assertTrue(PushStorage.peekNext(app) == null);
    }

    @Test
    public void badSignatureSendsErrorReportAndAppliesNothing() throws Exception {
        String signature = server.policies.get(0).get("signature").getAsString();
        server.policies.get(0).addProperty("signature", (signature.startsWith("00") ? "ff" : "00") + signature.substring(2));
        assertTrue(pushAndWaitFor("Signature Verification of Policy File Failed"));
        assertFalse(server.reports.stream().anyMatch(r -> r.contains("report policy ran")));
    }
}

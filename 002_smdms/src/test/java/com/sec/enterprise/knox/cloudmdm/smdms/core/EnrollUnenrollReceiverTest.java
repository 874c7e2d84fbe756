/*
 * Drives the enroll and unenroll receiver through real broadcasts under Robolectric and checks
 * what each one leaves behind. A log sink captures every logged line so assertions can search the
 * text. setUp empties the static profile set and re-initialises AdminManager against this test's
 * application. The test then stores a profile, activates the admin and adds an enrolled user, so
 * UNENROLL has something to remove.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.google.gson.Gson;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.PolicyManager;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.LogSink;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ENROLL is logged; UNENROLL removes the user, the profile found by app secret, and the admin when no longer needed. */
@RunWith(RobolectricTestRunner.class)
public class EnrollUnenrollReceiverTest {

    /**
     * CopyOnWriteArrayList lets sink writes and the test's log.toString() reads overlap without a
     * ConcurrentModificationException; setUp clears it so each test sees only its own lines.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * Each captured line is the tag, a space, then the message, so a substring match can span
     * both.
     */
    static final LogSink SINK = new LogSink("test") {
        @Override public void log(int priority, String tag, String msg) { log.add(tag + " " + msg); }
    };
    private static final String MDM = "https://localhost/v2";
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Logger.addLogger(SINK);
        log.clear();
        // Profiles and admins are static: bind them to this test's app, as a new process would.
        Field profiles = ProfileStorage.class.getDeclaredField("profiles");
        profiles.setAccessible(true);
        profiles.set(null, new HashSet<Profile>());
        // PolicyManager for this context is passed as the listener, so admin changes made through
        // it reach AdminManager.
        AdminManager.getInstance().init(ctx, PolicyManager.getInstance(ctx));
    }

    private void broadcast(String action) {
        // Both extras carry the same device id and app secret as the profile stored in the test,
        // so the receiver can find that profile by its secret.
        ctx.sendBroadcast(new Intent(action).putExtra(EnrollUnenrollReceiver.EXTRA_DEVICE_ID, "dev-a3")
                .putExtra(AgentUtils.appSecretExtra, "secret-a3"));
        // Draining the main looper runs the receiver's onReceive before broadcast returns, so the
        // assertions right after see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enrollLogsUnenrollRemovesUserProfileAndAdmin() throws Exception {
        // managementService equals MDM, so the user and admin lookups below use the same server
        // key as the stored profile.
        Profile profile = new Gson().fromJson("{\"id\":\"p-a3\",\"managementService\":\"" + MDM
                + "\",\"email\":\"a3@example.com\",\"deviceId\":\"dev-a3\",\"appSecret\":\"secret-a3\"}", Profile.class);
        ProfileStorage.storeProfile(ctx, profile);
        UMCAdmin.activateAdminSliently(ctx);
        AdminManager admins = AdminManager.getInstance();
        // Registers the email as an enrolled user under the UMCAdmin component with the next free
        // proxy UID, giving UNENROLL a user to remove.
        PolicyManager.getInstance(ctx).addEnrolledUser(profile, profile.getEmail(),
                new ComponentName(ctx, UMCAdmin.class), admins.getNextProxyUID());
        assertTrue(admins.isUserExist(MDM, "a3@example.com"));
        assertTrue(UMCAdmin.isAdminActive(ctx));

        broadcast(EnrollUnenrollReceiver.ACTION_ENROLL);
        // Passing log.toString() as the assertion message makes a failure print every captured
        // line.
        assertTrue(log.toString(), log.toString().contains("DEVICE_ID): dev-a3"));
        assertFalse(log.toString().contains("secret-a3"));
        // ENROLL must leave the profile in place; only UNENROLL removes it.
        assertNotNull(ProfileStorage.getProfileByAppSecret(ctx, "secret-a3"));

        broadcast(EnrollUnenrollReceiver.ACTION_UNENROLL);
        assertNull(ProfileStorage.getProfileByAppSecret(ctx, "secret-a3"));
        assertFalse(admins.isUserExist(MDM, "a3@example.com"));
        // With its only user gone, the admin entry for MDM must be gone as well.
        assertFalse(admins.isAdminExist(MDM));
        assertFalse(UMCAdmin.isAdminActive(ctx));
    }
}

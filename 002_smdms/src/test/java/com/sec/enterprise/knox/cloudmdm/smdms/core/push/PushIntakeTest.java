/*
 * Feeds pushes in through each intake path (GCM broadcasts, the SPP app-id broadcast, the
 * heartbeat alarm and push.dat) and checks what reaches processing. record() swaps every processor
 * in PushManager's static map for a Recorder, which appends the current message to seen and never
 * completes it; a test moves the queue on only by calling complete(). setUp resets every static
 * that holds a singleton, queue, alarm set or profile set by reflection. tearDown rebuilds
 * PushManager so later tests in the process get the real processors again.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import com.google.gson.Gson;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.EnrollmentTest;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.core.AlarmHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.admin.AdminManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.security.SecurityUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.spp.SppMessageReceiver;
import host.ManagementServer;
import host.Start;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Push intake (GCM, SPP, heartbeat alarm) through the receivers, and the push.dat queue rules. */
@RunWith(RobolectricTestRunner.class)
public class PushIntakeTest {

    static final String PROFILE = "profile-myknox-1";
    static final String DEVICE = "device-myknox-1";

    private Application app;
    /**
     * Messages in the order the Recorders received them; assertions compare whole lists, so
     * PushMessage equality decides each match.
     */
    private final List<PushStorage.PushMessage> seen = new ArrayList<>();

    /** Records the message it is given and leaves it running until the test completes it. */
    class Recorder extends PushMessageProcessor {
        Recorder(Context context) {
            super(context);
        }

        @Override
        public void handleProfile(ProfileStorage.Profile profile) {
            // Not calling completionListener leaves this message as PushManager.currentMessage,
            // which holds the queue until complete() runs.
            seen.add(PushManager.currentMessage);
        }
    }

    /**
     * Sets a static field by reflection; the null target passed to set works only because the
     * field is static.
     */
    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("host.seconds", "60");
        ManagementServer.start().devices.clear();
        app = Start.boot();
        // Static singletons outlive each test's app: bind them to this one, as a new process would.
        new SecurityUtils(app);
        AdminManager.getInstance().init(app, AdminManager.getInstance().getDefaultPolicyListener());
        reset(PinningManager.class, "instance", null);
        reset(PushManager.class, "instance", null);
        reset(PushManager.class, "currentMessage", null);
        reset(UMCJSAgentReceiver.class, "pushId", null);
        reset(PushStorage.class, "messages", new LinkedList<>());
        reset(AlarmHandler.class, "alarms", new HashSet<>());
        reset(ProfileStorage.class, "profiles", new HashSet<>());
        // Leaves the app instance as the only SPP callback, dropping any an earlier test
        // registered.
        SppMessageReceiver.callbacks.clear();
        SppMessageReceiver.addCallback(UMCJSAgentApp.getInstance());
        // Creating the singleton after the resets binds it to this test's app.
        PushManager.getInstance(app);
        assertTrue(PinningManager.getInstance(app).queryAndSaveCertificates());
    }

    /** Puts the real processors back for the tests that follow in this process. */
    @After
    public void tearDown() throws Exception {
        reset(PushManager.class, "instance", null);
        reset(PushManager.class, "currentMessage", null);
        PushManager.getInstance(app);
    }

    private void enroll() throws Exception {
        app.sendBroadcast(EnrollmentTest.enroll(EnrollmentTest.JSON, true));
        Start.idle();
        assertNotNull(ProfileStorage.getProfile(app, PROFILE));
        // Recorders go in only after the enrolled profile is confirmed to exist.
        record();
    }

    /** Every push type from now on goes to a Recorder. */
    @SuppressWarnings("unchecked")
    private void record() throws Exception {
        // Makes sure the singleton, and so its processors map, exists before the map is read.
        PushManager.getInstance(app);
        Field field = PushManager.class.getDeclaredField("processors");
        field.setAccessible(true);
        Map<PushStorage.PushMessage.PushMessageType, PushMessageProcessor> map = (Map<PushStorage.PushMessage.PushMessageType, PushMessageProcessor>) field.get(null);
        // Every message type gets its own Recorder, all appending to the same seen list.
        for (PushStorage.PushMessage.PushMessageType type : PushStorage.PushMessage.PushMessageType.values()) {
            map.put(type, new Recorder(app));
        }
    }

    private void profile(String id, String deviceId) {
        // Only id, deviceId and a 60-second polling interval are set, enough for a push to be
        // matched to a profile.
        ProfileStorage.storeProfile(app, new Gson().fromJson("{\"id\":\"" + id + "\",\"deviceId\":\"" + deviceId
                + "\",\"pollingInterval\":60}", ProfileStorage.Profile.class));
    }

    private static PushStorage.PushMessage msg(String id, String deviceId, PushStorage.PushMessage.PushMessageType type) {
        return new PushStorage.PushMessage(id, deviceId, type);
    }

    private void complete() throws Exception {
        ((PushMessageProcessor) processorOf(PushManager.currentMessage)).completionListener.onComplete();
        Start.idle();
    }

    @SuppressWarnings("unchecked")
    private Object processorOf(PushStorage.PushMessage message) throws Exception {
        Field field = PushManager.class.getDeclaredField("processors");
        field.setAccessible(true);
        return ((Map<Object, Object>) field.get(null)).get(message.getMessageType());
    }

    /** GCM: the registration id is stored, an error is not; a c2dm RECEIVE is queued for the profile. */
    @Test
    public void gcmRegistrationAndPush() throws Exception {
        enroll();
        // An error reply must not be stored as the registration id.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        Start.idle();
        assertNull(UMCJSAgentApp.getInstance().getGcmManager().getRegistrationId());
        Start.idle();
        // A real id is then expected in the GcmRegistrar preferences; the check only requires more
        // than 20 characters.
        String id = app.getSharedPreferences("GcmRegistrar", Context.MODE_PRIVATE).getString("gcm_registration_id", "");
        assertTrue(id.length() > 20);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "UPDATE_POLICY").putExtra("sourceId", PROFILE));
        Start.idle();
        // The queued message carries the profile's stored deviceId, though the push named only the
        // profile.
        assertEquals(List.of(msg(PROFILE, DEVICE, PushStorage.PushMessage.PushMessageType.UPDATE_POLICY)), seen);
    }

    /** SPP (isMyKnox): the JSON in appData of the app-id broadcast is queued for the profile. */
    @Test
    public void sppPush() throws Exception {
        enroll();
        app.sendBroadcast(new Intent("YOUR_SPP_APP_ID")
                .putExtra("appData", "{\"message\":\"UPDATE_CLIENT_CERTIFICATE\",\"sourceId\":\"" + PROFILE + "\"}"));
        Start.idle();
        assertEquals(msg(PROFILE, DEVICE, PushStorage.PushMessage.PushMessageType.UPDATE_CLIENT_CERTIFICATE), seen.get(0));
    }

    private ShadowAlarmManager.ScheduledAlarm heartbeat() {
        // Scans the scheduled alarms for the one whose saved intent targets AlarmHandler; returns
        // null if none does.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AlarmHandler.class.getName())) {
                return a;
            }
        }
        return null;
    }

    /** Heartbeat: the enrollment's alarm pushes UPDATE_POLICY and re-arms one interval on; initAlarms restores it. */
    @Test
    public void heartbeatAlarm() throws Exception {
        enroll();
        // The polling interval is in seconds, so it is scaled to milliseconds to compare trigger
        // times.
        long interval = 1000L * ProfileStorage.getProfile(app, PROFILE).getPollingInterval();
        assertNotNull(heartbeat());
        AlarmHandler.addAlarm(app, -1, PROFILE, "UPDATE_POLICY"); // fell due a second ago
        ShadowAlarmManager.ScheduledAlarm alarm = heartbeat();
        long first = alarm.triggerAtTime;
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        Start.idle();
        assertEquals(msg(PROFILE, DEVICE, PushStorage.PushMessage.PushMessageType.UPDATE_POLICY), seen.get(0));
        // Re-armed one interval after the fired trigger time, e.g. with 60-second polling a
        // trigger at T is followed by one at T plus 60000 ms.
        assertEquals(first + interval, heartbeat().triggerAtTime);

        // A new process: the alarm is gone from the alarm manager, alarm.dat brings it back.
        ShadowAlarmManager.reset();
        // Clearing the in-memory set leaves only alarm.dat, so initAlarms must rebuild the alarm
        // from the file.
        reset(AlarmHandler.class, "alarms", new HashSet<>());
        AlarmHandler.initAlarms(app);
        assertEquals(first + interval, heartbeat().triggerAtTime);
    }

    /** One at a time, in order, UNENROLL first (its profile's other messages dropped); completion runs the next. */
    @Test
    public void queueOrderUnenrollFirstAndCompletion() throws Exception {
        profile("a", "da");
        profile("b", "db");
        record();
        PushStorage.PushMessage policyA = msg("a", "da", PushStorage.PushMessage.PushMessageType.UPDATE_POLICY);
        PushStorage.PushMessage certB = msg("b", "db", PushStorage.PushMessage.PushMessageType.UPDATE_CLIENT_CERTIFICATE);
        PushStorage.PushMessage unenrollA = msg("a", "da", PushStorage.PushMessage.PushMessageType.UNENROLL);
        PushStorage.storePush(app, policyA);
        PushStorage.storePush(app, certB);
        PushStorage.storePush(app, unenrollA);
        // The duplicate UNENROLL is stored too; only one of them is ever seen.
        PushStorage.storePush(app, unenrollA);
        // With a null argument queuePush adds nothing and only starts the stored queue.
        PushManager.getInstance(app).queuePush(null);
        Start.idle();
        assertEquals(List.of(unenrollA), seen);
        // A second start while UNENROLL is still running must run nothing.
        PushManager.getInstance(app).queuePush(null);
        Start.idle();
        assertEquals(1, seen.size());
        complete();
        // policyA never runs: it belongs to the profile being unenrolled, so it is dropped.
        assertEquals(List.of(unenrollA, certB), seen);
        complete();
        assertEquals(2, seen.size());
        assertNull(PushStorage.peekNext(app));
    }

    /** A new process picks the queue up from push.dat. */
    @Test
    public void queueRestartsFromPushDat() throws Exception {
        profile("a", "da");
        record();
        PushStorage.PushMessage policyA = msg("a", "da", PushStorage.PushMessage.PushMessageType.UPDATE_POLICY);
        PushStorage.storePush(app, policyA);
        // Emptying the in-memory queue leaves push.dat as the only place policyA is held.
        reset(PushStorage.class, "messages", new LinkedList<>());
        PushManager.getInstance(app).queuePush(null);
        Start.idle();
        assertEquals(List.of(policyA), seen);
    }

    /** No profile: a push stores nothing, and a stored message without its profile completes at once. */
    @Test
    public void pushWithoutProfile() throws Exception {
        // No profile is stored for PROFILE, so this enqueue stores nothing.
        PushManager.getInstance(app).enqueueFromJson(new JSONObject().put("message", "UPDATE_POLICY").put("sourceId", PROFILE));
        Start.idle();
        assertNull(PushStorage.peekNext(app));
        // Passed in directly, the message finds no profile, completes at once and leaves nothing
        // current.
        PushManager.getInstance(app).queuePush(msg(PROFILE, DEVICE, PushStorage.PushMessage.PushMessageType.UPDATE_POLICY));
        Start.idle();
        assertNull(PushStorage.peekNext(app));
        assertNull(PushManager.currentMessage);
    }
}

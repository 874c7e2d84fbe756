/*
 * Host harness (stand-in for the device that runs the app): boots the app named by the class
 * path's test_config.properties in Robolectric from its own manifest, delivers each intent given
 * on the command line in the form of the device's `am` command, runs the loopers until idle within
 * a bounded time, and prints the app's log, the broadcasts it sent, what a bind returned and the
 * packages it uninstalled. With -Dhost.server=true the management server stand-in runs beside the
 * app (policies from -Dhost.policies=DIR) and prints the requests it gets. The device's other apps
 * are there: the express app and the SPP push app installed, their services handed to binds
 * (-Dhost.packages=PKG,... names the installed ones instead); -Dhost.containers=ID,... adds
 * container users (ids of 100 or more).
 *
 *   broadcast|startservice|bind [-a ACTION] [-d URI] [-n PKG/CLS] [-p PKG] [-c CATEGORY]
 *       [--es K V] [--ei K V] [--el K V] [--ez K true|false] [--esal K V1,V2,...] [--ej K CLASS FILE] ...
 *   alarms [--el after SECONDS]: fires the app's alarms that are due now, or within SECONDS
 *       (ShadowAlarmManager).
 *   --ej puts the Parcelable CLASS read from the Gson JSON FILE (a keyPair as Base64 "public"
 *   X.509 and "private" PKCS#8 RSA keys). -Dhost.enrollment=FILE serves that JSON from the
 *   enrollment-info provider stand-in (EnrollmentInfoProvider).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.admin.IDevicePolicyManager;
import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.UserManager;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.sec.enterprise.knox.express.service.ExpressService;
import com.sec.enterprise.knox.AttestationStub;
import com.sec.spp.push.SppPushService;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.cert.CertificateFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        System.setProperty("host.args", String.join("\u0001", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        String raw = System.getProperty("host.args", "");
        List<String> args = raw.isEmpty() ? new ArrayList<>() : Arrays.asList(raw.split("\u0001", -1));
        if (Boolean.getBoolean("host.server")) {
            ManagementServer.start(); // inside Robolectric, as in the tests: okhttp sees its Android
        }
        Application app = boot();
        System.out.println("[host] started " + app.getClass().getName() + " of " + app.getPackageName());
        idle();
        List<Intent> mine = new ArrayList<>();
        for (int i = 0; i < args.size(); ) {
            String verb = args.get(i++);
            Intent intent = new Intent();
            while (i < args.size() && args.get(i).startsWith("-")) {
                i = option(intent, args, i);
            }
            System.out.println("[host] " + verb + " " + intent + " " + intent.getExtras());
            if (verb.equals("broadcast")) {
                mine.add(intent);
                app.sendOrderedBroadcast(intent, null); // as `am broadcast` does
            } else if (verb.equals("startservice")) {
                service(app, intent).startCommand(0, 1);
            } else if (verb.equals("alarms")) {
                fireAlarms(app, intent.getLongExtra("after", 0));
            } else if (verb.equals("bind")) {
                IBinder binder = service(app, intent).get().onBind(intent);
                System.out.println("[host] bind returned " + binder
                        + (binder == null ? "" : " interface " + binder.getInterfaceDescriptor()));
            } else {
                throw new IllegalArgumentException("unknown verb " + verb);
            }
            idle();
        }
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (!mine.contains(sent)) {
                System.out.println("[host] app sent broadcast " + sent + " " + sent.getExtras());
            }
        }
        for (String pkg : shadowOf(app.getPackageManager()).getDeletedPackages()) {
            System.out.println("[host] uninstalled " + pkg);
        }
        for (String table : new String[] {"ADMIN_INFO", "LICENSE", "APPLICATION", "RESTRICTION"}) {
            System.out.print(ShadowSystemDatabases.rows("enterprise.db", table));
        }
        System.out.print(ShadowSystemDatabases.rows("dmappmgr.db", "ApplicationIcon"));
    }

    /**
     * Robolectric registers the manifest's receivers with their actions only; the device also
     * matches their data filters (package: broadcasts). Registers each data filter as the device
     * would, and returns the started app.
     */
    public static Application boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        ShadowVendorContext.started.clear();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.spp.push.PUSH_CLIENT_SERVICE_ACTION").setPackage("com.sec.spp.push"),
                new ComponentName("com.sec.spp.push", SppPushService.class.getName()), new SppPushService(app));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.enterprise.knox.express.intent.action.MY_KNOX_MANAGER_SERVICE").setPackage("com.sec.enterprise.knox.express"),
                new ComponentName("com.sec.enterprise.knox.express", ExpressService.class.getName()), new ExpressService(app));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE").setPackage("com.sec.enterprise.knox.attestation"),
                new ComponentName("com.sec.enterprise.knox.attestation", "AttestationService"), new AttestationStub(app));
        for (String pkg : System.getProperty("host.packages", "com.sec.enterprise.knox.express,com.sec.spp.push").split(",")) {
            PackageInfo other = new PackageInfo();
            other.packageName = pkg;
            other.applicationInfo = new ApplicationInfo();
            other.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(other);
        }
        DeviceServices.reset();
        ApplicationPolicy.reset();
        pendingDeletes().clear();
        ShadowSystemDatabases.dir = null;
        ShadowServiceManager.addBinderService(Context.DEVICE_POLICY_SERVICE, IDevicePolicyManager.class, new IDevicePolicyManager.Default() {
            @Override
            public List<ComponentName> getActiveAdmins(int user) {
                return user == 0 ? app.getSystemService(DevicePolicyManager.class).getActiveAdmins() : null;
            }

            @Override
            public void removeActiveAdmin(ComponentName admin, int user) {
                app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin);
                EnterpriseDeviceManager.adminDeactivated(app, admin);
            }
        });
        ShadowServiceManager.addBinderService("package", IPackageManager.class, new IPackageManager.Default() {
            @Override
            public PackageInfo getPackageInfo(String name, long flags, int user) {
                try {
                    return app.getPackageManager().getPackageInfo(name, (int) flags);
                } catch (PackageManager.NameNotFoundException e) {
                    return null;
                }
            }
        });
        if (System.getProperty("host.migration") != null) {
            migrationDevice(app, System.getProperty("host.migration").equals("true") ? null : System.getProperty("host.migration"));
        }
        for (String id : System.getProperty("host.containers", "").split(",")) {
            if (!id.isEmpty()) {
                shadowOf(app.getSystemService(UserManager.class)).addUser(Integer.parseInt(id), "container " + id, 0);
            }
        }
        if (System.getProperty("host.enrollment") != null) {
            EnrollmentInfoProvider.register(new String(Files.readAllBytes(Paths.get(System.getProperty("host.enrollment")))));
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS);
        for (ActivityInfo receiver : info.receivers == null ? new ActivityInfo[0] : info.receivers) {
            ComponentName cn = new ComponentName(receiver.packageName, receiver.name);
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(cn)) {
                if (filter.countDataSchemes() > 0) {
                    app.registerReceiver((BroadcastReceiver) Class.forName(receiver.name).newInstance(), filter);
                }
            }
        }
        return app;
    }

    /**
     * The device a migration runs on (-Dhost.migration=true, or =PEM to sign the source with
     * another certificate): the older management app (the source: an active admin, signed with
     * the certificate of 001's asset srcPkgCert.pem), the licence agent as a system app, the agent
     * signed as destPkgCert.pem names, and the system databases with the source admin's rows.
     */
    public static void migrationDevice(Application app, String sourceSigner) throws Exception {
        PackageManager pm = app.getPackageManager();
        String source = "com.samsung.knoxpb.mdm";
        int uid = PackageHost.nextUid(pm);
        for (String pkg : new String[] {source, "com.samsung.klmsagent"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.versionCode = 1;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.uid = uid;
            info.applicationInfo.flags = pkg.equals(source) ? 0 : ApplicationInfo.FLAG_SYSTEM;
            info.signatures = pkg.equals(source) ? signature(sourceSigner == null ? app.getAssets().open("srcPkgCert.pem") : new FileInputStream(sourceSigner)) : null;
            shadowOf(pm).installPackage(info);
            shadowOf(pm).setNameForUid(uid, pkg);
            shadowOf(pm).setPackagesForUid(uid++, pkg);
        }
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = signature(app.getAssets().open("destPkgCert.pem"));
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(source, source + ".AdminReceiver"));
        ShadowSystemDatabases.fill(uid - 2, source, app.getApplicationInfo().uid,
                app.getPackageName() + "/com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.UMCAdmin");
    }

    public static Signature[] signature(InputStream pem) throws Exception {
        try (InputStream in = pem) {
            return new Signature[] {new Signature(CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded())};
        }
    }

    static int option(Intent intent, List<String> args, int i) {
        String o = args.get(i);
        String v = args.get(i + 1);
        switch (o) {
            case "-a": intent.setAction(v); return i + 2;
            case "-d": intent.setData(Uri.parse(v)); return i + 2;
            case "-n": intent.setComponent(ComponentName.unflattenFromString(v)); return i + 2;
            case "-p": intent.setPackage(v); return i + 2;
            case "-c": intent.addCategory(v); return i + 2;
            case "--es": intent.putExtra(v, args.get(i + 2)); return i + 3;
            case "--ei": intent.putExtra(v, Integer.parseInt(args.get(i + 2))); return i + 3;
            case "--el": intent.putExtra(v, Long.parseLong(args.get(i + 2))); return i + 3;
            case "--ez": intent.putExtra(v, Boolean.parseBoolean(args.get(i + 2))); return i + 3;
            case "--esal": intent.putStringArrayListExtra(v, new ArrayList<>(Arrays.asList(args.get(i + 2).split(",")))); return i + 3;
            case "--ej": intent.putExtra(v, parcelable(args.get(i + 2), args.get(i + 3))); return i + 4;
            default: throw new IllegalArgumentException("unknown option " + o);
        }
    }

    /** The Parcelable cls read from the Gson JSON in file. */
    public static Parcelable parcelable(String cls, String file) {
        try {
            JsonDeserializer<KeyPair> keys = (json, type, ctx) -> {
                JsonObject o = json.getAsJsonObject();
                try {
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    return new KeyPair(kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(o.get("public").getAsString()))),
                            kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(o.get("private").getAsString()))));
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            };
            return (Parcelable) new GsonBuilder().registerTypeAdapter(KeyPair.class, keys).create()
                    .fromJson(new String(Files.readAllBytes(Paths.get(file))), Class.forName(cls));
        } catch (Exception e) {
            throw new IllegalArgumentException("--ej " + cls + " " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> service(Application app, Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        ServiceController<? extends Service> c = services.get(cn.getClassName());
        if (c == null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
            c = Robolectric.buildService(cls, intent).create();
            services.put(cn.getClassName(), c);
            System.out.println("[host] created " + cn.getClassName());
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    static Map<String, IPackageDeleteObserver> pendingDeletes() throws Exception {
        Field f = ShadowPackageManager.class.getDeclaredField("pendingDeleteCallbacks");
        f.setAccessible(true);
        return (Map<String, IPackageDeleteObserver>) f.get(null); // static: kept from an earlier boot
    }

    /** Completes the uninstalls the app asked for; one of a package that is not installed fails. */
    static void uninstallPending(PackageManager pm) throws Exception {
        Map<String, IPackageDeleteObserver> pending = pendingDeletes();
        for (String pkg : new ArrayList<>(pending.keySet())) {
            IPackageDeleteObserver observer = pending.remove(pkg);
            try {
                pm.getPackageInfo(pkg, 0);
                PackageHost.deletePackage(pm, pkg, observer, 0); // with the device's PACKAGE_REMOVED
            } catch (PackageManager.NameNotFoundException e) {
                System.out.println("[host] uninstall of " + pkg + " failed: not installed");
                observer.packageDeleted(pkg, -1);
            }
        }
    }

    /**
     * Fires every scheduled alarm that is due now or within the next seconds, as the device's
     * alarm manager would when its clock reaches them (the app's own clock is not moved).
     */
    public static void fireAlarms(Application app, long seconds) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= 1000L * seconds + (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                System.out.println("[host] alarm " + (alarm.operation == null ? alarm.onAlarmListener
                        : shadowOf(alarm.operation).getSavedIntent()));
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Runs the main looper and the host's pending work until nothing is left, at most host.seconds:
     * the main looper idle, no HandlerThread running a message, no app thread alive, and the
     * services the app started run (onStartCommand) and those stopped destroyed.
     */
    public static void idle() throws Exception {
        long end = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 10);
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            uninstallPending(RuntimeEnvironment.getApplication().getPackageManager());
            boolean started = runServices(RuntimeEnvironment.getApplication());
            quiet = !started && shadowOf(Looper.getMainLooper()).isIdle() && !busy() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    /** Starts the services the app started, destroys those stopped; true when there were any. */
    static boolean runServices(Application app) throws Exception {
        boolean any = false;
        while (!ShadowVendorContext.started.isEmpty()) {
            Intent s = ShadowVendorContext.started.remove(0);
            if (s.getComponent() != null && s.getComponent().getPackageName().equals(app.getPackageName())) { // other apps': stand-ins
                System.out.println("[host] app started service " + s);
                service(app, s).withIntent(s).startCommand(0, 1);
                any = true;
            }
        }
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = s.getComponent() == null ? null : services.remove(s.getComponent().getClassName());
            if (c != null) {
                System.out.println("[host] stopped " + s.getComponent().getClassName());
                c.destroy();
                any = true;
            }
        }
        for (String cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                System.out.println("[host] stopped " + cls + " (stopSelf)");
                services.remove(cls).destroy();
                any = true;
            }
        }
        return any;
    }

    static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() instanceof HandlerThread && t.getKey() != Looper.getMainLooper().getThread()
                    && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().endsWith("dispatchMessage"))
                    || t.getKey().getClass().getName().startsWith("com.sec.enterprise.knox.")) {
                return true;
            }
        }
        return false;
    }
}

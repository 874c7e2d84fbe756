/*
 * Host stand-in for the device's service manager and package manager where other packages' code
 * runs beside the app: Robolectric knows the components of the app under test only and answers
 * every bind without creating a service. A bind to a service of an installed package in the
 * table (001's update tool, the licence agent stand-in) creates that service once, in a context
 * of its own package, and hands the binder its onBind returns to the bind; installing such a
 * package registers its receivers, and deleting it drops them.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class DeviceServices {

    static final String TOOL = "com.sec.enterprise.knox.UpdateService";

    /** Service action → package, class (as the packages' manifests declare them). */
    static final Map<String, String[]> SERVICES = Map.of(
            "com.samsung.edm.intent.action.UPDATE_START", new String[] {TOOL, TOOL + ".UpdateService"},
            "com.samsung.edm.intent.action.CONTAINER_UPDATE_START", new String[] {TOOL, TOOL + ".ContainerUpdateService"},
            "com.samsung.edm.intent.action.KLMS_UPDATE_START", new String[] {"com.samsung.klmsagent", "com.samsung.klmsagent.KlmsAgentService"});

    static final Map<ComponentName, Service> running = new ConcurrentHashMap<>();
    static final Map<String, List<BroadcastReceiver>> receivers = new ConcurrentHashMap<>();

    private DeviceServices() {
    }

    /** Each boot is a new device: no service runs, no other package's receiver is registered. */
    static void reset() {
        running.clear();
        receivers.clear();
    }

    /** Called before Robolectric answers a bind: hands it the service's binder. */
    static void bind(Intent intent) {
        String[] s = SERVICES.get(intent.getAction());
        Application app = RuntimeEnvironment.getApplication();
        if (s == null || !s[0].equals(intent.getPackage()) || !installed(app, s[0])) {
            return;
        }
        ComponentName cn = new ComponentName(s[0], s[1]);
        IBinder binder = running.computeIfAbsent(cn, c -> create(app, c)).onBind(intent);
        System.out.println("[host] bind " + intent.getAction() + " -> " + cn.flattenToShortString());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, cn, binder);
    }

    /** Called when the host installs pkg: its receivers (update tool) get their broadcasts. */
    static void installed(String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        if (!TOOL.equals(pkg) || app.getPackageName().equals(pkg) || receivers.containsKey(pkg)) {
            return;
        }
        final Context context = new PackageContext(app, pkg);
        final BroadcastReceiver receiver;
        try {
            receiver = (BroadcastReceiver) Class.forName(TOOL + ".UpdateReceiver").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return; // the tool's code is not on this run's classpath
        }
        BroadcastReceiver delivering = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                receiver.onReceive(context, intent);
            }
        };
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packages.addDataScheme("package");
        app.registerReceiver(delivering, packages);
        app.registerReceiver(delivering, new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        receivers.computeIfAbsent(pkg, p -> new ArrayList<>()).add(delivering);
    }

    /** Called when the host deletes pkg. */
    static void deleted(String pkg) {
        List<BroadcastReceiver> gone = receivers.remove(pkg);
        for (BroadcastReceiver r : gone == null ? new ArrayList<BroadcastReceiver>() : gone) {
            RuntimeEnvironment.getApplication().unregisterReceiver(r);
        }
        running.keySet().removeIf(cn -> cn.getPackageName().equals(pkg));
    }

    private static boolean installed(Context app, String pkg) {
        try {
            app.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Service create(Application app, ComponentName cn) {
        try {
            if (cn.getPackageName().equals(app.getPackageName())) {
                return Start.service(app, new Intent().setComponent(cn)).get(); // the app's own: the harness's instance
            }
            Service service = (Service) Class.forName(cn.getClassName()).getDeclaredConstructor().newInstance();
            ReflectionHelpers.callInstanceMethod(Service.class, service, "attach",
                    ClassParameter.from(Context.class, new PackageContext(app, cn.getPackageName())),
                    ClassParameter.from(Class.forName("android.app.ActivityThread"), null),
                    ClassParameter.from(String.class, cn.getClassName()),
                    ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(Application.class, app),
                    ClassParameter.from(Object.class, null));
            service.onCreate();
            return service;
        } catch (Exception e) {
            throw new IllegalStateException("no service " + cn, e);
        }
    }

    /**
     * Another package's context in this process: its own name and application info; the rest
     * (assets, preferences) is the app's, whose asset store the build fills with 001's assets.
     */
    static final class PackageContext extends ContextWrapper {
        private final String pkg;

        PackageContext(Application app, String pkg) {
            super(app.getBaseContext());
            this.pkg = pkg;
        }

        @Override
        public String getPackageName() {
            return pkg;
        }

        @Override
        public Context getApplicationContext() {
            return this;
        }

        @Override
        public ApplicationInfo getApplicationInfo() {
            try {
                return getPackageManager().getApplicationInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return super.getApplicationInfo();
            }
        }
    }
}

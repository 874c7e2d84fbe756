/*
 * Host stand-in: the vendor device answers getSystemService("enterprise_policy") and
 * getSystemService("persona") with its platform managers; Robolectric answers null. This shadow
 * of the app's context hands out the stand-ins of stubs/ for those names, and lets the device's
 * services of other packages answer binds (DeviceServices). It also keeps the intents of the
 * services the app starts (Robolectric only records them, with the binds), for the harness
 * (Start.idle) to run them as the device would.
 */
package host;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.PersonaManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowVendorContext extends ShadowContextImpl {

    static final List<Intent> started = new CopyOnWriteArrayList<>();

    @RealObject
    private Context context;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        started.add(service);
        return super.startService(service);
    }

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if (EnterpriseDeviceManager.ENTERPRISE_POLICY_SERVICE.equals(name)) {
            return new EnterpriseDeviceManager(context);
        }
        if ("persona".equals(name)) {
            return new PersonaManager(context);
        }
        return super.getSystemService(name);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        DeviceServices.bind(intent);
        return super.bindService(intent, connection, flags);
    }
}

/*
 * Host stand-in: the vendor device answers getSystemService("enterprise_policy") and
 * getSystemService("persona") with its platform managers; Robolectric answers null. This shadow
 * of the app's context hands out the stand-ins of stubs/ for those names, and lets the device's
 * services of other packages answer binds (DeviceServices).
 */
package host;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.PersonaManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowVendorContext extends ShadowContextImpl {

    @RealObject
    private Context context;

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

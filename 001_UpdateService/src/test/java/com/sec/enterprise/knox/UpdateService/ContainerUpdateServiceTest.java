/*
 * Checks under Robolectric that binding ContainerUpdateService with its update action leaves
 * container 100 under a configuration type named myknox-type. The test boots the app, registers
 * user 100, adds a centrify-pb-1 type holding persona 100, binds the service and reads back the
 * type for that persona.
 */
package com.sec.enterprise.knox.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.enterprise.ContextInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.UserManager;
import com.sec.enterprise.knox.container.KnoxConfigurationType;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import host.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bind of CONTAINER_UPDATE_START clones the container's centrify-pb configuration as myknox-type. */
@RunWith(RobolectricTestRunner.class)
public class ContainerUpdateServiceTest {

    @Test
    public void bindClonesTheCentrifyConfiguration() throws Exception {
        Application app = Start.boot();
        // Registers user 100 with the shadow UserManager so that the persona id added to the
        // configuration below exists as a user.
        shadowOf(app.getSystemService(UserManager.class)).addUser(100, "container 100", 0);
        KnoxConfigurationType centrify = new KnoxConfigurationType("centrify-pb-1");
        centrify.addPersonaId(100);
        KnoxContainerManager.addConfigurationType(app, new ContextInfo(0), centrify);
        // No looper idle follows this bind, unlike in the other update tests, so the assertion
        // reads the type as soon as bindService returns.
        app.bindService(new Intent(ContainerUpdateService.ACTION_CONTAINER_UPDATE).setPackage(app.getPackageName()), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        // Looks the type up by the same persona id 100 that was added to the centrify
        // configuration above.
        assertEquals("myknox-type", KnoxContainerManager.getConfigurationType(100).getName());
    }
}

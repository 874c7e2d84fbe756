/*
 * Runs UpdateService through its IUpdate binder on a device prepared by Start.migrationDevice.
 * setUp installs the agent with uid 10500 and the destPkgCert.pem signature, makes it an active
 * admin, resets the static state to idle and binds the service to get the proxy. start calls
 * startUpdate as the agent and collects the completion broadcasts sent so far. The tests expect a
 * failed proxy-admin step to report status 1 and keep the source admin's APPLICATION rows, and a
 * second start to be answered with another completion.
 */
package com.sec.enterprise.knox.UpdateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.PersonaHandle;
import host.ShadowSystemDatabases;
import host.Start;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

/** The update run on a migration device, started by the agent (the destination package). */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

    /**
     * The action of the completion broadcasts that start filters for. Its status extra is read in
     * proxyAdminFailureKeepsTheSourceRows.
     */
    static final String ACK = "com.samsung.edm.intent.action.MYKNOX_UPDATE_COMPLETE";
    /**
     * The uid given to the agent package. setNameForUid maps it back to the package name, and
     * start makes it the binder caller.
     */
    static final int AGENT_UID = 10500;

    private Application app;
    private int sourceUid;
    private IUpdate tool;

    @Before
    public void setUp() throws Exception {
        app = Start.boot();
        Start.migrationDevice(app, null);
        // The uid of the source package. It becomes the admin uid of the seeded proxy row and is
        // searched for in the APPLICATION rows.
        sourceUid = app.getPackageManager().getApplicationInfo(Verifier.getSrcPkg(), 0).uid;
        PackageInfo agent = new PackageInfo();
        agent.packageName = Verifier.getDstPkg();
        agent.applicationInfo = new ApplicationInfo();
        agent.applicationInfo.packageName = agent.packageName;
        agent.applicationInfo.uid = AGENT_UID;
        agent.signatures = Start.signature(app.getAssets().open("destPkgCert.pem"));
        shadowOf(app.getPackageManager()).installPackage(agent);
        shadowOf(app.getPackageManager()).setNameForUid(AGENT_UID, agent.packageName);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(agent.packageName, "Admin"));
        UpdateService.mState = UpdateService.State.STATE_IDLE; // static: kept from an earlier test
        IBinder[] binder = new IBinder[1];
        app.bindService(new Intent(Utils.ACTION_UPDATE_START).setPackage(app.getPackageName()), new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { binder[0] = service; }
            @Override public void onServiceDisconnected(ComponentName name) { }
        }, 0);
        // Idles so that the bind completes and binder[0] is filled before asInterface wraps it.
        Start.idle();
        tool = IUpdate.Stub.asInterface(binder[0]);
    }

    /** The agent calls startUpdate; returns the results the tool has broadcast so far. */
    private List<Intent> start() throws Exception {
        // startUpdate runs in the same process, so the caller uid comes from the shadow calling
        // identity. It is cleared afterwards so that later calls do not run as the agent.
        ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder().setUid(AGENT_UID).build());
        assertTrue(tool.startUpdate());
        ShadowBinder.setCallingIdentityForCurrentThread(null);
        Start.idle();
        // getBroadcastIntents holds every broadcast since boot, so each call returns all
        // completions so far. One run gives 1 and a second run gives 2.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> ACK.equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void proxyAdminFailureKeepsTheSourceRows() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase("/data/system/enterprise.db", null, SQLiteDatabase.OPEN_READWRITE);
        // Seeds a proxy-admin row for the source admin. The test expects this row to make the
        // update fail.
        db.execSQL("INSERT INTO PROXY_ADMIN_INFO (adminUid, proxyUid) VALUES (?, ?)", new Object[] {sourceUid, PersonaHandle.getUid(100, sourceUid)});
        db.close();
        // The first completion is expected to carry status 1. -1 would mean the extra is missing.
        assertEquals(1, start().get(0).getIntExtra("com.samsung.edm.intent.extra.MYKNOX_UPDATE_STATUS", -1));
        String applications = ShadowSystemDatabases.rows("enterprise.db", "APPLICATION");
        assertTrue(applications, applications.contains("adminUid=" + sourceUid));
    }

    @Test
    public void startAfterAFinishedUpdateIsAnsweredAgain() throws Exception {
        assertEquals(1, start().size());
        // 2 means the second startUpdate sent its own completion, added to the one from the first
        // call.
        assertEquals(2, start().size());
    }
}

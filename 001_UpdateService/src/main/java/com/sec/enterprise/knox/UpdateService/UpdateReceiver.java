/*
 * Reacts to three package and boot broadcasts and drives the cleanup steps of the update through
 * Utils. When the destination package is removed and not being replaced, it uninstalls the KLMS
 * agent and then this package. When the KLMS agent is replaced while the stored state is
 * STATE_KLMS_DB, it binds the KLMS service. After boot, if the stored update status is
 * UPGRADE_DONE and the source package has no uid, it uninstalls itself. Each branch catches and
 * logs its own exceptions, so no failure escapes onReceive.
 */
package com.sec.enterprise.knox.UpdateService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * This broadcastReceiver listens to following broadcasts
 *  
 * 1. android.intent.action.PACKAGE_REMOVED
 * 2. android.intent.action.PACKAGE_REPLACED
 * 3. android.intent.action.BOOT_COMPLETED
 * 
 * On receiving PACKAGE_REMOVED, this broadcast receiver checks if
 * New Admin Agent is removed without being replaced. 
 * 
 *   - If it is removed, uninstall KLMS + Service
 */

public class UpdateReceiver extends BroadcastReceiver {

    private final static String TAG = UpdateReceiver.class.getName();

    public UpdateReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "@onReceive - " + intent.getAction());
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
            try {
                Uri uri = intent.getData();
                // For a data URI such as package:com.samsung.klmsagent, the scheme-specific part
                // is com.samsung.klmsagent.
                String pkgName = uri != null ? uri.getSchemeSpecificPart() : null;
                Log.d(TAG, "pkg is " + pkgName + " isReplacing " + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));

                // EXTRA_REPLACING is true when the removal is part of an upgrade, so this cleanup
                // runs only for a real uninstall.
                if (pkgName.equals(Utils.getUpdateDstPkg(context)) && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) == false) {
                    Log.d(TAG, "uninstall KLMS and self");
                    // KLMS is removed before the self-uninstall is requested.
                    Utils.uninstallPkg(context.getApplicationContext(), "com.samsung.klmsagent");
                    Utils.selfUninstall(context.getApplicationContext());
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.getMessage());
                e.printStackTrace();
            }

        } else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            try {
                Uri uri = intent.getData();
                String pkgName = uri != null ? uri.getSchemeSpecificPart() : null;
                Log.d(TAG, "pkg is " + pkgName + " isReplacing " + intent.getBooleanExtra(Intent.EXTRA_REPLACING, true));
                // The rebind is tied to the saved state, so a KLMS upgrade outside the
                // STATE_KLMS_DB step does nothing.
                if (pkgName.equals("com.samsung.klmsagent") && (Utils.getStateFromMessage(Utils.getStateMessage(context)) == UpdateService.State.STATE_KLMS_DB)) {
                    Utils.bindKLMSService(context);
                }                            
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e.getMessage());
                e.printStackTrace();
            }

        } else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                // A uid of -1 for the source package is taken to mean that package is gone, as the
                // log below states.
                if (Utils.getUpdateStatus(context) == Utils.UpdateState.UPGRADE_DONE && Utils.getUidForPackageName(context, Utils.getUpdateSrcPkg(context)) == -1) {
                    Log.d(TAG, "Migration is complete and centrify agent is removed - Can selfUninstall");
                    Utils.selfUninstall(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

/*
 * Runs a license activation of up to two steps and reports the combined result to one listener.
 * activateLicense stores the keys, cookie and callback in static fields, starts the elmLC
 * activation if that key is given, and otherwise starts the eslLC one. Results arrive as status
 * broadcasts in onReceive, which accepts only the action that the pending flags expect. After the
 * first result it either reports at once or chains to the eslLC activation. After the eslLC result
 * it reports, including any granted permissions, and clears all state.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.ArrayList;

/**
 * LicenseManager to perform activation and return results
 */
public class LicenseManager extends BroadcastReceiver {

	/**
	 * Logging stuff
	 */
	private static final String TAG = "[" + UserHandle.myUserId() + "][" + 
			 UMCJSAgentApp.getProcessSuffix() + "]" +
			 "UMCJSAgent:LicenseManager";
	/**
	 * Placeholders for license
	 */
	private static String licenseKey = null;
	/**
	 * All activation state is static, so only one activation is tracked at a time. A new
	 * activateLicense call overwrites the keys, cookie and callback of one still in progress.
	 */
	private static String knoxLicenseKey = null;
	private static String mPackageName = null;
	private static Object mCookie = null;
	/**
	 * Only checked for null before chaining to the second step. It is not passed to either
	 * activation call here.
	 */
	private static String activationData = null;
	
	/**
	 * flags to indicate if the receiver is waiting for active result
	 */
	private static boolean awaitingEnterpriseStatus = false;
	/**
	 * These tell onReceive which status broadcast to accept. Each setPendingState call in this
	 * class sets at most one of them.
	 */
	private static boolean awaitingKnoxStatus = false;
	private static boolean awaitingKnoxCallbackStatus = false;

	/**
	 * -1 means no result yet. Both codes go to the listener, so it sees the outcome of each step.
	 */
	private static int enterpriseErrorCode = -1;
	private static int knoxErrorCode = -1;
	/**
	 * Store callback
	 */
	private static LicenseActivationListener licenseCallback = null;
    /**
     * Used only by the third branch of onReceive.
     */
    private static ResultCallback knoxLicenseCallback = null;
	
    /**
     * Method to perform license activation set pending state and then activate
     * the license
     * 
     * @param context
     *            - context of the application
     * @param eslLC
     *            - enterprise license key
     * @param elmLC
     *            - knox license key
     * @param packageName
     *            - package name of the app
     * @param elmAD
     *            - activation data
     * @param cookie
     *            - cookie passed back with the result
     * @param handler
     *            - callback that defined by listener
     */
	public static final void activateLicense(final Context context, final String eslLC, final String elmLC,
			final String packageName, final String elmAD, final Object cookie, final LicenseActivationListener handler) {

		/*
		 * Sanity checks
		 */
		if (context == null || handler == null
				|| (eslLC == null || eslLC.isEmpty()) && (elmLC == null || elmLC.isEmpty())) {
			// Thrown when context or handler is null, or when both keys are null or empty. One key
			// is enough.
			throw new RuntimeException();
		}

		licenseCallback = handler;
		licenseKey = eslLC;
		knoxLicenseKey = elmLC;
		mCookie = cookie;
		mPackageName = packageName;
		activationData = elmAD;

		// When both keys are given, elmLC goes first, and onReceive starts eslLC after its status
		// arrives.
		if (elmLC != null && !elmLC.isEmpty()) {
			setPendingState(false, true, false);
			KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(
					knoxLicenseKey);
		} else if (eslLC != null && !eslLC.isEmpty()) {
			setPendingState(true, false, false);
			EnterpriseLicenseManager.getInstance(context).activateLicense(
					licenseKey);
		}
	}
	
	private static void setPendingState(final boolean esl, final boolean elm,
			final boolean knoxcb) {
		awaitingEnterpriseStatus = esl;
		awaitingKnoxStatus = elm;
		awaitingKnoxCallbackStatus = knoxcb;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Logger.debug(TAG, "Intent : " + intent.getAction());

		// This branch is checked before the third one, which handles the same action, so it wins
		// whenever awaitingKnoxStatus is set.
		if (awaitingKnoxStatus
				&& intent.getAction().equals("edm.intent.action.knox_license.status")) {
			String rawStatus = intent
					.getStringExtra("edm.intent.extra.knox_license.status");
			// A missing error code extra reads as 0 and is treated as success.
			int errorCode = intent
					.getIntExtra(
							"edm.intent.extra.knox_license.errorcode",
							0);

			Logger.debug(TAG, "Status : " + rawStatus);
			Logger.debug(TAG, "errorCode : " + errorCode);

			knoxErrorCode = errorCode;
			setPendingState(false, false, false);

			// Reports without a second step when the eslLC key, package name or activation data is
			// null, or when this step failed while isMyKnox is set. Example: with only elmLC
			// given, licenseKey is null, so the listener gets this code, an enterpriseErrorCode of
			// -1 and null permissions.
			if (licenseKey == null || mPackageName == null
					|| activationData == null || (errorCode != 0
					&& UMCJSAgentApp.isMyKnox)) {
				licenseCallback.onLicenseActivationStatus(knoxErrorCode,
						enterpriseErrorCode, rawStatus, null, mPackageName,
						mCookie);
			} else {
				// Chains to the eslLC activation, whose status arrives in the next branch.
				setPendingState(true, false, false);
				EnterpriseLicenseManager.getInstance(context).activateLicense(
						licenseKey);
			}

		} else if (awaitingEnterpriseStatus
				&& intent.getAction().equals("edm.intent.action.license.status")) {

			String rawStatus = intent
					.getStringExtra("edm.intent.extra.license.status");
			int errorCode = intent.getIntExtra(
					"edm.intent.extra.license.errorcode", 0);

			Logger.debug(TAG, "Status : " + rawStatus);
			Logger.debug(TAG, "errorCode : " + errorCode);

			enterpriseErrorCode = errorCode;

			// Permissions are passed on only when the bundle holds a non-empty Permissions list.
			// Otherwise the listener gets null.
			Bundle data = intent
					.getBundleExtra("edm.intent.extra.license.data.license_permissions");

			if (data == null || data.isEmpty()) {
				licenseCallback.onLicenseActivationStatus(knoxErrorCode,
						enterpriseErrorCode, rawStatus, null,
						mPackageName, mCookie);
			} else {
				ArrayList<String> permissions = data
						.getStringArrayList("Permissions");

				if (permissions != null && !permissions.isEmpty()) {
					for (String permission : permissions) {
						Logger.system(TAG, "permissions : " + permission);
					}
					Logger.debug(TAG, "permissions size : " + permissions.size());
					licenseCallback.onLicenseActivationStatus(knoxErrorCode,
							enterpriseErrorCode, rawStatus, permissions,
							mPackageName, mCookie);
				} else {
					licenseCallback.onLicenseActivationStatus(knoxErrorCode,
							enterpriseErrorCode, rawStatus, null,
							mPackageName, mCookie);
				}
			}

			// Clears every stored value and resets both codes to -1 after the final report, so the
			// next activation starts fresh.
			licenseCallback = null;
			licenseKey = null;
			knoxLicenseKey = null;
			mPackageName = null;
			activationData = null;
			mCookie = null;
			enterpriseErrorCode = -1;
			knoxErrorCode = -1;
			setPendingState(false, false, false);

		} else if (awaitingKnoxCallbackStatus
				&& intent.getAction().equals("edm.intent.action.knox_license.status")) {
            String rawStatus = intent
                    .getStringExtra("edm.intent.extra.knox_license.status");
            int errorCode = intent
                    .getIntExtra(
                            "edm.intent.extra.knox_license.errorcode",
                            0);

            Logger.debug(TAG, "Status : " + rawStatus);
            Logger.debug(TAG, "errorCode : " + errorCode);

            knoxErrorCode = errorCode;
            // Leaves awaitingKnoxCallbackStatus set, so later status broadcasts still reach this
            // branch. The keys are not cleared here.
            setPendingState(false, false, true);

            knoxLicenseCallback.onResult(knoxErrorCode, rawStatus, mPackageName,
                    mCookie);

            knoxLicenseCallback = null;
            knoxErrorCode = -1;
            mCookie = null;
            mPackageName = null;
        }

	}

}

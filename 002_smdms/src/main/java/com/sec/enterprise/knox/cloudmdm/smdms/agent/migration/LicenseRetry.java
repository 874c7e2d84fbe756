/*
 * Fetches ELM and KLM license keys from a server and retries license activation after migration
 * phase II has failed. getLicensesKeyFromServer runs a GSLB lookup on its own thread and blocks on
 * the shared conditionVariable until LicenseRetryObserver stores mProxyUrl and opens it. It then
 * builds a request from the serial number and IMEI/MEID list, posts it on retryHandler's thread,
 * and blocks again until the response callback stores the keys and opens the variable.
 * retryLicenseActivation posts LicenseManager.activateLicense on the same thread with this object
 * as listener. onLicenseActivationStatus then updates the MigrationEngine failure flag and the
 * shared result field.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.TelephonyManager;

import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseActivationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.core.LicenseManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncNetworkClient;
import com.sec.enterprise.knox.cloudmdm.smdms.server.AsyncResponseHandler;
import com.sec.enterprise.knox.cloudmdm.smdms.server.GslbManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ObservableManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceInfo;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LicenseRetry extends ObservableManager implements LicenseActivationListener {
    /**
     * The tag starts with UserHandle.myUserId(), so log lines from different users can be told
     * apart.
     */
    final static String TAG = "[" + UserHandle.myUserId() + "]UMCJSAgent:" + LicenseRetry.class.getSimpleName();
    Context appContext = null;
    /**
     * Written only by LicenseRetryObserver after a successful GSLB lookup. A failed lookup leaves
     * the previous value, null on a fresh instance, and it is passed to AsyncNetworkClient as it
     * stands.
     */
    String mProxyUrl; // proxy url retrieved from GSLB

    /**
     * Written by retryLicenseActivation, by its posted runnable and by onLicenseActivationStatus,
     * so it may be set from the retry thread after retryLicenseActivation has returned.
     */
    boolean result = false;

    /**
     * Same object as this, kept so the anonymous classes can pass the outer instance as the
     * listener or response target.
     */
    LicenseRetry retryInstance = null;

    /**
     * Bound to the HandlerThread started in the constructor. Activation calls and the migration
     * POST run there, not on the caller's thread.
     */
    Handler retryHandler = null;

    LicenseRetryObserver LicRetryObs = null;

    MigrationAccountResponseObject migrationAccountResponse = null;

    /**
     * Replaced before each wait in getLicensesKeyFromServer. The observer and the response
     * callback open whatever instance the field holds when they run.
     */
    ConditionVariable conditionVariable = null;

    /**
     * Both keys stay null until a successful fetch. They also become null when the response lacks
     * that title or carries an empty key.
     */
    String elmKey = null;
    String klmKey = null;

    public String getElmKey() {
        return elmKey;
    }

    public String getKlmKey() {
        return klmKey;
    }

    /**
     * Each instance starts its own HandlerThread. It also builds the observer with a
     * back-reference, so GSLB callbacks can reach mProxyUrl and conditionVariable.
     */
    public LicenseRetry(Context context) {
        appContext = context.getApplicationContext();
        retryInstance = this;
        HandlerThread thread = new HandlerThread("LicenseRetry thread");
        thread.start();
        retryHandler = new Handler(thread.getLooper());
        LicRetryObs = new LicenseRetryObserver(this);
    }

    /**
     * Returns the result field as it stands on return. In the branch that posts activation, this
     * attempt's outcome is written later, by the runnable's catch block or by
     * onLicenseActivationStatus.
     */
    public boolean retryLicenseActivation(final String elm, final String klm) {
        Logger.debug(TAG, "@retryLicenseActivation");

        // Only MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED triggers a retry. Any other value returns
        // true without contacting the license manager.
        if (MigrationEngine.getMigrationLicenseFailureFlag() == MigrationEngine.MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED) {
            Logger.debug(TAG, "@retryLicenseActivation - phase II failed, retrying license activation");

            // Holding the MDM_ENTERPRISE_CONTAINER permission is treated as success, and no
            // activation is attempted.
            if (appContext.getPackageManager().checkPermission(
                    "android.permission.sec.MDM_ENTERPRISE_CONTAINER", appContext.getPackageName())
                    == PackageManager.PERMISSION_GRANTED) {
                Logger.debug(TAG,
                        "@getLicensesKeyFromServer  - has container permission. Will not retry license activation");
                result = true;
            } else if ((elm != null && !elm.isEmpty()) || ((klm != null && !klm.isEmpty()))) {
                Logger.debug(TAG, "@retryLicenseActivation - licenses are not null and not empty :)");
                this.retryHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Passes retryInstance as the listener so the outcome arrives in
                            // onLicenseActivationStatus. getPackageInfo on the app's own package
                            // supplies versionName, and any exception it or activateLicense throws
                            // lands in the catch below.
                            LicenseManager.activateLicense(appContext, elm, klm, appContext.getPackageName(),
                                    appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName,
                                    null, retryInstance);
                        } catch (Exception e) {
                            Logger.debug(TAG, "@retryLicenseActivation - exception caught : " + e.getMessage());
                            e.printStackTrace();
                            result = false;
                            // Resetting the flag to PHASE_2_FAILED keeps the next
                            // retryLicenseActivation call in the retry branch.
                            MigrationEngine.setMigrationLicenseFailureFlag(MigrationEngine.MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED);
                        }
                    }
                });
            } else {
                Logger.debug(TAG, "@retryLicenseActivation - licenses are null :(");
                result = false;
            }
        } else {
            Logger.debug(TAG, "@retryLicenseActivation - License has been activated successfully");
            result = true;
        }

        return result;
    }

    /**
     * Counts as success only when both codes are 0. For example, klm 0 with elm 1 sets the flag
     * back to PHASE_2_FAILED and result to false.
     */
    @Override
    public void onLicenseActivationStatus(int klm, int elm, String status, ArrayList<String> permissions,
                                          String packageName, Object cookie) {
        Logger.debug(TAG, "elm : " + elm);
        Logger.debug(TAG, "klm : " + klm);
        Logger.debug(TAG, "status : " + status);

        AgentUtils.logThreadInfo(TAG);

        if ((klm == 0) && (elm == 0)) {
            Logger.debug(TAG,
                    "@onLicenseActivationStatus - nullify temporary strings and set migration license failure flagh to no fail");
            MigrationEngine.setMigrationLicenseFailureFlag(MigrationEngine.MIGRATION_ENGINE_LICENSE_NO_FAIL);
            result = true;
        } else {
            Logger.debug(TAG, "@onLicenseActivationStatus - failed again...");
            MigrationEngine.setMigrationLicenseFailureFlag(MigrationEngine.MIGRATION_ENGINE_LICENSE_PHASE_2_FAILED);
            result = false;
        }
    }

    // Looks up the proxy via GSLB, then requests the license keys from the server
    public void getLicensesKeyFromServer() {
        // The caller blocks twice here, first for the GSLB lookup and then for the POST reply. It
        // returns after the second wait, with the outcome left only in elmKey, klmKey and
        // migrationAccountResponse.
        Logger.debug(TAG, "@getLicensesKeyFromServer");

        final Context context = appContext;
        Logger.debug(TAG, "@getLicensesKeyFromServer - service string = myknoxapi");
        GslbManager.clearStoredData(context);

        Logger.debug(TAG, "proxyUrl: " + mProxyUrl);
        // GSLB lookup
        conditionVariable = new ConditionVariable(false);
        // The lookup is posted to a separate thread because the calling thread blocks on
        // conditionVariable right after posting.
        HandlerThread gslbHandlerThread = new HandlerThread("LicenseRetry - GSLB HandlerThread");
        gslbHandlerThread.start();
        Handler H = new Handler(gslbHandlerThread.getLooper());
        H.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "@getLicensesKeyFromServer - proxyUrl is null, do GSLB lookup");
                Logger.debug(TAG, "Need to do GSLB lookup again!");
                // The observer is registered before the lookup starts, so the lookup's success or
                // failure callback can open conditionVariable.
                GslbManager.getInstance().addObserver(LicRetryObs);
                GslbManager.getInstance().lookup(context, "myknoxapi");
            }
        });
        // wait until GSLB has envoked callback
        conditionVariable.block();

        // Async response handler, called by AsyncNetworkClient when the
        // server replies
        final AsyncResponseHandler callback = new AsyncResponseHandler(
                NetworkOperation.GET_LICENSES,
                retryInstance,
                Looper.myLooper()){
            // Each path through onResponse opens conditionVariable, including the early return
            // when reading the body fails, so the blocked caller always resumes once a response
            // arrives.
            public void onResponse(Response response) {

                AgentUtils.logThreadInfo(TAG);

                Logger.debug(TAG, "@getLicensesKeyFromServer - AsyncResponseCallback - onResponse");
                int code = response.code();
                ResponseBody responseBody = response.body();

                String accResponse=null;

                // Case reading body
                if (responseBody != null) {
                    try {
                        // OkHttp's ResponseBody.string() consumes the body, so it is read once
                        // here and the string is reused below.
                        accResponse = responseBody.string();
                    } catch (IOException e) {
                        Logger.debug(TAG, "@getLicensesKeyFromServer - AsyncResponseCallback - "
                                + "exception when reading the body : "
                                + e.getMessage());
                        e.printStackTrace();

                        LicenseRetry.this.conditionVariable.open();
                        return;
                    }
                }

                // Case logging
                Logger.debug(TAG, "@getLicensesKeyFromServer - AsyncResponseCallback - onResponse, code : " + code);

                // isSuccessful() is true for 2xx codes. A non-2xx reply leaves elmKey and klmKey
                // unchanged.
                if (response.isSuccessful()) {
                    Logger.debug(TAG, "@getLicensesKeyFromServer - AsyncResponseCallback - SUCCESS CASE");

                    // A null result covers an absent or empty body as well as JSON that fails to
                    // parse.
                    migrationAccountResponse = processMigrationAccResponse(context, accResponse);
                    if (migrationAccountResponse != null) {
                        // here extract klm and elm elements from
                        // migrationAccountResponse (each license has a
                        // title and a key)
                        String klmKey = null;
                        String elmKey = null;
                        // Titles are matched case-sensitively, other titles are skipped, and a
                        // later license with the same title overwrites an earlier one. For
                        // example, [{KLM,""},{ELM,"abc"}] yields klmKey null and elmKey "abc".
                        for (Device.DeviceLicense license : migrationAccountResponse.getDevice().getLicenses()) {
                            if (license.getTitle() != null && license.getTitle().equals("KLM")) {
                                klmKey = license.getKey();
                                if (klmKey.isEmpty())
                                    klmKey = null;
                            } else {
                                if (license.getTitle() != null && license.getTitle().equals("ELM")) {
                                    elmKey = license.getKey();
                                    if (elmKey.isEmpty())
                                        elmKey = null;
                                }
                            }
                        }

                        // store the elm and klm keys obtained from server
                        LicenseRetry.this.elmKey = elmKey;
                        // Both fields are overwritten, so a title missing from this response
                        // clears any key kept from an earlier fetch.
                        LicenseRetry.this.klmKey = klmKey;

                        Logger.debug(TAG, "@getLicensesKeyFromServer - successfully received elmklm");
                    } else {
                        // on request fail, notify observers about On Request
                        // failure
                        super.onFailure(code, "Fail to get migration account");
                    }
                } else {
                    Logger.debug(TAG, "@getLicensesKeyFromServer - AsyncResponseCallback - FAILURE CASE");
                }

                LicenseRetry.this.conditionVariable.open();
            }

            @Override
            public void onFailure(Request call, IOException e) {
                Logger.debug(TAG, "@getLicensesKeyFromServer - AsyncResponseCallback - FAILURE CASE FROM ONFAILURE");
                // A transport failure leaves the keys unchanged and only releases the waiting
                // caller.
                LicenseRetry.this.conditionVariable.open();
            }
        };


        // IMEIs come first, then MEIDs. Either helper may return null, and its part is then
        // skipped, so the list can end up empty.
        ArrayList<String> meidAndImei = new ArrayList<String>();

        // Serial number
        String serial_number = getSerialNumber(appContext);

        // add imei
        List<String> imei = getIMEIList(context, false);
        if (imei != null && imei.size() > 0) {
            for (String ime : imei) {
                meidAndImei.add(ime);
            }
        }

        // add meid
        List<String> meid = getMEIDList(context, false);
        if (meid != null && meid.size() > 0) {
            for (String me : meid) {
                meidAndImei.add(me);
            }
        }

        // Exchange url, left empty
        String exchange_url = "";

        // now create final migration account request object
        MigrationAccountRequestObject accountRequest = new MigrationAccountRequestObject(
                meidAndImei,
                serial_number,
                "MY_KNOX",
                exchange_url);

        // then serialize the request to JSON
        final String requestBody = new GsonBuilder()
                .serializeNulls()
                .enableComplexMapKeySerialization()
                .disableHtmlEscaping()
                .create()
                .toJson(accountRequest);

        Logger.debug(TAG, "@getLicensesKeyFromServer - request body: ");

        // If the GSLB lookup failed, mProxyUrl still holds whatever it held before.
        final AsyncNetworkClient client = new AsyncNetworkClient(mProxyUrl, appContext);

        final String postfix = "/users/migration";
        // The POST is sent from the retry thread while the calling thread waits below.
        this.retryHandler.post(new Runnable() {
            @Override
            public void run() {

                client.sendPostRequest(postfix, requestBody, callback);

                Logger.debug(TAG, "@getLicensesKeyFromServer - POSTED TO SERVER! ");
            }
        });

        // A fresh, closed ConditionVariable replaces the one the GSLB observer already opened.
        // Without it, block() would return at once.
        this.conditionVariable = new ConditionVariable(false);
        this.conditionVariable.block();

        Logger.debug(TAG, "@getLicensesKeyFromServer - done");
        return;
    }

    /**
     * Parses the body with Gson into MigrationAccountResponseObject and returns null on any
     * Throwable. For example, "" gives null, and "{}" gives an object whose fields are all null.
     */
    final MigrationAccountResponseObject processMigrationAccResponse(Context context, String accountResponse) {
        Logger.debug(TAG, "@processMigrationAccResponse");

        // extract reply
        Logger.debug(TAG, "@processMigrationAccResponse - response : ");

        try {
            if (accountResponse != null && accountResponse.length() != 0) {
                return new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create().fromJson(
                        accountResponse,
                        MigrationAccountResponseObject.class);
            } else {
                Logger.debug(TAG, "@processMigrationAccResponse - accResponse null or empty");
            }
        } catch (Throwable e) {
            Logger.debug(TAG, "@processMigrationAccResponse: " + e.getMessage());
            e.printStackTrace();
        }

        Logger.debug(TAG, "@processMigrationAccResponse - done");
        return null;
    }

    /**
     * Get list of IMEIs if exists
     *
     * @param context
     *            the context
     * @param anonymize
     *            boolean to anonymize string value
     * @return A list of IMEIs if exists. Otherwise returns null.
     */
    public static List<String> getIMEIList(Context context, boolean anonymize) {
        // Reads slots 0 and 1, hashed through DeviceInfo.getHash when anonymize is true. On any
        // Throwable, imei0 is replaced by the default device info's MEID number, and imei1 keeps
        // any value read before the throw.
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei0 = null;
        String imei1 = null;
        List<String> imeiList = new ArrayList<String>();

        try {
            if (anonymize) {
                imei0 = DeviceInfo.getHash(context, telephony.getImei(0));
            } else {
                imei0 = telephony.getImei(0);
            }
            if (anonymize) {
                imei1 = DeviceInfo.getHash(context, telephony.getImei(1));
            } else {
                imei1 = telephony.getImei(1);
            }
        } catch (Throwable t) {
            imei0 = DeviceInfo.getDefaultDeviceInfo(context).getMeidNumber();
            Logger.error(TAG, "failed to call  getImei(SIMSLOT)");
        }

        if (imei0 != null) {
            imeiList.add(imei0);
        }

        if (imei1 != null) {
            imeiList.add(imei1);
        }

        // An empty list becomes null, so callers must test for null rather than size.
        if (imeiList.size() == 0) {
            Logger.debug(TAG, "IMEI list is null");
            imeiList = null;
        }

        return imeiList;
    }

    /**
     * Get list of MEIDs if exists
     * Applicable only for CDMA devices
     *
     * @param context
     *            the context
     * @param anonymize
     *            boolean to anonymize string value
     * @return A list of MEIDs if exists. Otherwise returns null.
     */
    public static List<String> getMEIDList(Context context, boolean anonymize) {
        // MEIDs are read only when the current phone type is CDMA, so other phones get null. A
        // Throwable keeps any slot values read before it.
        TelephonyManager telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String meid0 = null;
        String meid1 = null;
        List<String> meidList = new ArrayList<String>();

        if (telephony.getCurrentPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            Logger.debug(TAG, "CDMA phone");

            try {
                if (anonymize) {
                    meid0 = DeviceInfo.getHash(context, telephony.getDeviceId(0));
                } else {
                    meid0 = telephony.getDeviceId(0);
                }
                if (anonymize) {
                    meid1 = DeviceInfo.getHash(context, telephony.getDeviceId(1));
                } else {
                    meid1 = telephony.getDeviceId(1);
                }
            } catch (Throwable t) {
                Logger.error(TAG, "method not found");
            }

            if (meid0 != null) {
                meidList.add(meid0);
            }
            if (meid1 != null) {
                meidList.add(meid1);
            }
        }

        if (meidList.size() == 0) {
            Logger.debug(TAG, "MEID list is null");
            meidList = null;
        }

        return meidList;
    }

    /**
     * Get the phone's unique serial number.
     *
     * @return The serial number from ril.serialnumber, or Build.SERIAL if it is missing.
     */
    public static String getSerialNumber(Context context) {
        // A null value, meaning the property is unset, reads as "unknown" or failed to read, falls
        // back to Build.SERIAL. So does the all-zero value "00000000000".
        String serialNumber = getString("ril.serialnumber", false);

        if ((serialNumber == null) || (serialNumber.equals("00000000000")))
            serialNumber = Build.SERIAL;

        return serialNumber;
    }

    /**
     * Read a property, either from the Java system properties or from the
     * Android system properties.
     *
     * @return The property value, or null if it is not set.
     */
    private static String getString(String key, boolean fromSystem) {
        // With fromSystem false, SystemProperties.get defaults to "unknown". Any case variant of
        // "unknown" is treated as unset, so "UNKNOWN" also yields null.
        String value = null;
        try {
            if (fromSystem) {
                value = System.getProperty(key);
            } else {
                String prop = SystemProperties.get(key, "unknown");
                if (!prop.equalsIgnoreCase("unknown")) {
                    value = prop;
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "could not get property");
        }
        return value;
    }

    /**
     * Turns GSLB callbacks into a wake-up for the owning LicenseRetry. Success and failure of
     * GSLB_PROXY_LOOKUP both open its conditionVariable, so getLicensesKeyFromServer continues
     * either way, and other operations are only logged.
     */
    static class LicenseRetryObserver implements NetworkOperationListener {

        final LicenseRetry retry;

        /**
         * Instantiates a new observer for GSLB lookups.
         *
         * @param retry the owning license retry
         */
        LicenseRetryObserver(LicenseRetry retry) {
            this.retry = retry;
        }

        /* (non-Javadoc)
         * @see com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener#onNetworkOperationSuccess(com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation)
         */
        @Override
        public void onNetworkOperationSuccess(NetworkOperation operation) {

            AgentUtils.logThreadInfo(LicenseRetry.TAG);

            Logger.debug(LicenseRetry.TAG, "@onNetworkOperationSuccess - operation : " + operation);

            switch (operation) {

                // mProxyUrl is stored before the variable is opened, so the woken caller reads the
                // new URL.
                case GSLB_PROXY_LOOKUP:
                    Logger.debug(LicenseRetry.TAG, "@onNetworkOperationSuccess - CASE GSLB_PROXY_LOOKUP");

                    // retrieve stored value for proxy url when GSLB lookup is done
                    this.retry.mProxyUrl = GslbManager.getStoredValue(
                            this.retry.appContext,
                            "myknoxapi");

                    this.retry.conditionVariable.open();
                    break;

                default:
                    Logger.debug(LicenseRetry.TAG, "@onNetworkOperationSuccess - unsupported operation");
                    break;
            }
        }

        /* (non-Javadoc)
         * @see com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener#onNetworkOperationFailure(com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation, com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode, int)
         */
        @Override
        public void onNetworkOperationFailure(NetworkOperation operation, NetworkOperation.ReturnCode failureCode, int responseCode) {

            AgentUtils.logThreadInfo(LicenseRetry.TAG);

            Logger.debug(LicenseRetry.TAG, "@onNetworkOperationFailure - operation : " + operation);
            Logger.debug(LicenseRetry.TAG, "@onNetworkOperationFailure - result : " + failureCode);
            Logger.debug(LicenseRetry.TAG, "@onNetworkOperationFailure - return code : " + responseCode);

            switch (operation) {

                case GSLB_PROXY_LOOKUP:
                    Logger.debug(LicenseRetry.TAG, "@onNetworkOperationFailure - CASE GSLB_PROXY_LOOKUP");

                    // On failure mProxyUrl is left unchanged before the caller is released.
                    this.retry.conditionVariable.open();
                    break;

                default:
                    Logger.debug(LicenseRetry.TAG, "@onNetworkOperationFailure - unsupported operation");
                    break;
            }
        }

        /* (non-Javadoc)
         * @see com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener#onPropertyChange(java.lang.Enum)
         */
        @Override
        public Enum<?> onPropertyChange(Enum<?> property) {
            Logger.debug(LicenseRetry.TAG, "@onPropertyChange");

            // Handles no property and always returns null.
            return null;
        }
    }

}

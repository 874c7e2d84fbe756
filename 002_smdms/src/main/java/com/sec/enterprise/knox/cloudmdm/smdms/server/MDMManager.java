/*
 * Client side of the device-management server. Each sending operation builds a fresh
 * AsyncNetworkClient for the given alias and device id, creates a response handler bound to this
 * manager and the caller's looper, and sends a REST request. The handlers call back into the
 * package-private process methods, which parse JSON bodies into the shared device, policyContainer
 * and report fields exposed by the getters. Report payloads are built in report before sending and
 * overwritten by the server's reply afterwards. With ServerUtils.enabled, the device and policy
 * operations read bundled JSON assets and notify observers directly, and report posts only log.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.Looper;
import android.os.UserHandle;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentReceiver;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.security.PinningManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.DeviceContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.ErrorContent;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.EventContent;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.PolicyContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Report;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.io.IOException;
import java.security.KeyPair;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class MDMManager extends ObservableManager implements MDMOperations {
    /**
     * The log tag is prefixed with the Android user id and the process suffix, so entries from
     * different users or processes can be told apart; the handlers log under this tag as well.
     */
    static String NAME_TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:MDMManager";

    /**
     * csr, security and keyPair are only read while handling the enroll/update reply; a
     * certificate is stored only when csr is non-null and security is set.
     */
    private String csr;
    private CloudMDMSecurity security;
    private KeyPair keyPair;

    private PolicyContainer policyContainer;
    private DeviceContainer deviceContainer ;
    /**
     * Holds the report being sent, built by buildReport or buildPolicyReport, and is then replaced
     * by the parsed server reply in processReportResponse.
     */
    private Report report;
    Device device ;

    /**
     * Replaced on every request, so it only ever points at the client of the most recent call.
     */
    private AsyncNetworkClient client;

    /**
     * Static, so the URL set through setUrl is shared by every instance. It is read each time a
     * client is built, so requests made before setUrl use a null base URL.
     */
    private static String baseUrl =  null;

    MDMManager() {
        client = null ;
        // Queries and saves the pinning certificates once, when the manager is created and before
        // any request is sent through it.
        PinningManager.getInstance(UMCJSAgentApp.getInstance().getApplicationContext()).queryAndSaveCertificates();
    }

    public static MDMManager getInstance() {
        // Returns the single instance held by InstanceHolder; the constructor is package-private.
        return InstanceHolder.sharedInstance;
    }


    /**
     * Parses the update/enroll reply into device and, if a CSR is pending, runs processCertificate
     * for aliasName. A null or empty body leaves device as it was. A parse error leaves device as
     * the freshly created empty Device. The method returns true on every path.
     */
    final boolean processEnrollDeviceResponse(String aliasName, String result) {
        Logger.debug(NAME_TAG, "processEnrollDeviceResponse");
        try {
            if (result == null || result.length() == 0) {
                Logger.debug(NAME_TAG, "EnrollDevice response null or empty");
            } else {
                device = new Device();
                device = ServerUtils.parseJson(result, Device.class);

                device.printDevice();  // to log the contents of device
                if (csr != null)
                    processCertificate(aliasName);

                Logger.debug(NAME_TAG,"1 processEnrollDeviceResponse:" + device + ":" + device.getId() + ":" + device.getProfile());
            }

        } catch (IOException e) {
            Logger.debug(NAME_TAG, "processEnrollDeviceResponse: " + e.getMessage());
        }
        Logger.debug(NAME_TAG,"Finished processEnrollDeviceResponse:" + (device != null ? device.getId() + ":" + device.getProfile() : null));
        return  true;
    }

    /**
     * Replaces device with the parsed body; an empty body or a parse error keeps the previous
     * device.
     */
    final void processQueryDeviceResponse(String result) {
        Logger.debug(NAME_TAG, "processQueryDeviceResponse");
        try {
            if (result == null || result.length() == 0) {
                Logger.debug(NAME_TAG, "QueryDevice response null or empty");
                return ;
            }
            device = ServerUtils.parseJson(result, Device.class);
        } catch (IOException e) {
            Logger.debug(NAME_TAG, "processQueryDeviceResponse: " + e.getMessage());
        }
    }
    public Device getDevice() {
        return device ;
    }

    /**
     * Writes the static baseUrl, so it changes the URL for every later request from any instance.
     */
    public void setUrl(String url) {
        this.baseUrl = url;
    }

    @Override
    public void deleteDevice(Context context, String alias, String deviceId) {
        // The client is rebuilt per request so it carries this call's alias and device id.
        client = new AsyncNetworkClient(baseUrl, context, alias, deviceId);

        // Looper.myLooper() ties the handler to the calling thread's looper, which is null if that
        // thread has none.
        DeleteDeviceHandler responseHandler = new DeleteDeviceHandler(this, NetworkOperation.DELETE_DEVICE, this, Looper.myLooper()) ;
        Logger.debug(NAME_TAG, NetworkOperation.DELETE_DEVICE + ": sending delete request");
        // Sent as DELETE /devices/{deviceId}; device is not cleared here or in
        // DeleteDeviceHandler.
        client.sendDeleteRequest("/devices/"+deviceId, responseHandler);

    }

    @Override
    public void updateDevice(Context context, String alias, Device device) {
        // The client takes its device id from the device object, so device must be non-null.
        client = new AsyncNetworkClient(baseUrl, context, alias, device.getId());

        UpdateDeviceHandler responseHandler = new UpdateDeviceHandler(this, NetworkOperation.UPDATE_DEVICE, this, Looper.myLooper(), alias) ;
        String request = null;

        // With ServerUtils.enabled, the device list is read from the deviceContainer.json asset
        // and observers receive UPDATE_DEVICE at once; the device field is not touched and no
        // handler runs.
        if (ServerUtils.enabled) {
            Logger.error(NAME_TAG, "Using MOCK DATA");
            {
                deviceContainer = ServerUtils.loadJsonAsset(context, "deviceContainer.json", DeviceContainer.class);
                Logger.debug(NAME_TAG,"mock device:" + deviceContainer.getElements().get(0).getProfile() + ":" + deviceContainer.getElements().get(0).getId());
                notifyObservers(Property.UPDATE_DEVICE) ;

            }
        } else {
            try {
                request = ServerUtils.toJson(device);
                ServerUtils.logJson(request);
                Logger.system(NAME_TAG, NetworkOperation.UPDATE_DEVICE + ":Json request:" + request);
                // The receiver's migrating flag picks the endpoint. For device id 42 the request
                // is PUT /devices/migration/42 while migrating, otherwise PUT /devices/42; both
                // carry the same JSON body.
                if(UMCJSAgentReceiver.migrating) {
                    Logger.debug(NAME_TAG, "migration flag is true - update device call => /devices/migration/");
                    client.sendPutRequest("/devices/migration/"+device.getId(), request, responseHandler);
                }
                else {
                    Logger.debug(NAME_TAG, "migration flag is false - update device call => /devices/");
                    client.sendPutRequest("/devices/"+device.getId(), request, responseHandler);
                }
            } catch (IOException e) {
                // If serialization fails nothing is sent, so neither the handler nor the observers
                // hear about this call.
                Logger.error(NAME_TAG, "updatedevice failed: " + Logger.getStackTraceString(e));
            }
        }
    }

    public void queryDevice(Context context, String alias, String deviceId) {
        client = new AsyncNetworkClient(baseUrl, context, alias, deviceId);

        GetDeviceHandler responseHandler = new GetDeviceHandler(this, NetworkOperation.GET_DEVICE, this, Looper.myLooper()) ;

        if (ServerUtils.enabled) {
            Logger.error(NAME_TAG, "Using MOCK DATA");
            {
                deviceContainer = ServerUtils.loadJsonAsset(context, "deviceContainer.json", DeviceContainer.class);
                Logger.debug(NAME_TAG,"mock device:" + deviceContainer.getElements().get(0).getProfile() + ":" + deviceContainer.getElements().get(0).getId());
                notifyObservers(Property.GET_DEVICE);
            }
        } else {
            Map<String, String> params = null ;
            // A null parameter map sends GET /devices/{deviceId} with no parameters; the reply
            // reaches processQueryDeviceResponse through GetDeviceHandler.
            client.sendGetRequest("/devices/"+deviceId, params, responseHandler);
        }

    }

    @Override
    public void getPolicies(Context context, String alias, String deviceId, String emailId) {
        client = new AsyncNetworkClient(baseUrl, context, alias, deviceId);
        // The device id and e-mail address go out as the device and emailAddress parameters of GET
        // /policies; a null emailId is stored in the HashMap as is.
        Map<String, String> params = new HashMap<String, String>();
        params.put("device", deviceId);
        params.put("emailAddress", emailId);

        Logger.system(NAME_TAG, "request_params:" + params.toString());

        GetPolicyHandler responseHandler = new GetPolicyHandler(this, NetworkOperation.GET_POLICIES, this, Looper.myLooper());

        if (ServerUtils.enabled) {
            Logger.error(NAME_TAG, "Using MOCK DATA");
            {
                PolicyContainer container = ServerUtils.loadJsonAsset(context, "policiesForDevice.json", PolicyContainer.class);
                getInstance().setPolicyContainer(container);
                notifyObservers(Property.POLICY);

            }
        } else {
            client.sendGetRequest("/policies", params, responseHandler);
        }
    }

    /**
     * Replaces policyContainer with the parsed body and logs its element count when it has
     * elements. An empty body returns early and a parse error is only logged; both keep the
     * previous container.
     */
    final void processPolicyInfoResponse(String result) {
        try {
            if (result == null || result.length() == 0) {
                Logger.debug(NAME_TAG, "PolicyInfo response null or empty");
                return;
            } else {
                Logger.debug(NAME_TAG, "Converting policyinfo to json");
                policyContainer = ServerUtils.parseJson(result, PolicyContainer.class);

                if (policyContainer != null)
                {
                    Logger.debug(NAME_TAG, "Converted" + policyContainer);
                    Logger.debug(NAME_TAG, "Converted - elements = " + policyContainer.getElements());
                    if (policyContainer.getElements() != null && policyContainer.getElements().size() > 0) {
                        Logger.debug(NAME_TAG, "Converted - size = " + policyContainer.getElements().size());
                    }
                }
            }
        } catch (IOException e) {
            Logger.debug(NAME_TAG, "processPolicyInfoResponse: " + e.getMessage());
        }
    }

    public PolicyContainer getPolicyContainer() {
        return policyContainer;
    }

    public void setPolicyContainer(PolicyContainer policyContainer) {
        this.policyContainer = policyContainer;
    }

    @Override
    public void postPolicyReport(Context context, String alias, String deviceId, String name, String code, String Message) {
       // Unlike postReport, the client is built only after the report has been serialized. With
       // ServerUtils.enabled, nothing is built, sent, stored or notified.
       PolicyReportHandler responseHandler = new PolicyReportHandler(this, NetworkOperation.POLICY_REPORT, this, Looper.myLooper());
       if(ServerUtils.enabled) {
            Logger.error(NAME_TAG, "Using MOCK DATA");
        } else {
            try {
                // Fills report with the name, the message as description, the device id and the
                // POLICY type. code is expected to hold JSON text, which ServerUtils.parseTree
                // turns into the content node.
                buildPolicyReport(name, deviceId, code, Message);

                String request = ServerUtils.toJson(report);
                Logger.system(NAME_TAG, NetworkOperation.POLICY_REPORT + ":Json request:" + request);
                client = new AsyncNetworkClient(baseUrl, context, alias, deviceId);
                Logger.debug(NAME_TAG, "Client" + client.toString());
                client.sendPostRequest("/reports", request, responseHandler);
            } catch (IOException e) {
                Logger.error(NAME_TAG, "postreport failed: " + Logger.getStackTraceString(e));
            }
        }
    }
    @Override
    public void postReport(Context context, String alias, String deviceId, ServerConstants.REPORT_TYPE type, String name, String code, String Message) {
        client = new AsyncNetworkClient(baseUrl, context, alias, deviceId);

        // ERROR reports map to ERROR_REPORT; every other type, including POLICY, is sent as
        // EVENT_REPORT with event content.
        NetworkOperation operation = type == ServerConstants.REPORT_TYPE.ERROR ? NetworkOperation.ERROR_REPORT : NetworkOperation.EVENT_REPORT ;
        ShortReportHandler responseHandler = new ShortReportHandler(this, operation, this, Looper.myLooper());
        if (ServerUtils.enabled) {
            Logger.error(NAME_TAG, "Using MOCK DATA");
        } else {
            try {
                // Here code and Message go into a timestamped error or event object rather than
                // into the description, as postPolicyReport does.
                buildReport(type, name, deviceId, code, Message);

                String request = ServerUtils.toJson(report);
                Logger.system(NAME_TAG, operation + ":Json request:" + request);
                Logger.debug(NAME_TAG, "Client"+client.toString());
                client.sendPostRequest("/reports", request, responseHandler);
            } catch (IOException e) {
                Logger.error(NAME_TAG, "postreport failed: " + Logger.getStackTraceString(e));
            }
        }

    }
    /**
     * Called by both report handlers after their base success path. It replaces report with the
     * server's reply; an empty body or a parse error keeps the report that was sent.
     */
    final void processReportResponse(String result) {
        Logger.debug(NAME_TAG, "processReportResponse");
        try {
            if (result == null || result.length() == 0) {
                Logger.debug(NAME_TAG, "Report response null or empty");
                return;
            }
            report = ServerUtils.parseJson(result, Report.class);
        } catch (IOException e) {
            Logger.debug(NAME_TAG, "processReportResponse: " + e.getMessage());
        }
    }

    private void buildPolicyReport(String name,String deviceId, String code, String Message) {
        report = new Report();
        report.setName(name);
        report.setDescription(Message);
        Report.ReportDevice device = new Report.ReportDevice();
        device.setId(deviceId);
        report.setDevice(device);
        report.setType(ServerConstants.REPORT_TYPE.POLICY);
        report.setContent(ServerUtils.parseTree(code));
    }
    private void buildReport(ServerConstants.REPORT_TYPE reptype,String name,String deviceId, String code, String Message) {
        report = new Report();
        report.setName(name);
        Report.ReportDevice device = new Report.ReportDevice();
        device.setId(deviceId);
        report.setDevice(device);
        report.setType(reptype);
        JsonNode contentnode = buildReportContent(reptype, code, Message);
        report.setContent(contentnode);
    }

    /**
     * Builds the content as a JSON tree by serializing an ErrorContent or EventContent object and
     * reading it back, so the node holds exactly the serialized fields. Returns null if either
     * step fails.
     */
    private JsonNode buildReportContent(ServerConstants.REPORT_TYPE reptype, String code, String Message) {
        JsonNode rootNode = null;
        Calendar calendar = Calendar.getInstance();
        // The pattern appends a literal Z, so the formatter is set to GMT to make the time UTC. A
        // formatter is created per call; SimpleDateFormat instances are not thread-safe.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedDate = formatter.format(calendar.getTime());
        if (reptype == ServerConstants.REPORT_TYPE.ERROR) {
            ErrorContent content = new ErrorContent();
            ErrorContent.Error error = new ErrorContent.Error();
            error.setCode(code);
            error.setMessage(Message);
            error.setTimestamp(formattedDate);
            content.setError(error);
            try {
                String json = ServerUtils.toJson(content);
                rootNode = new ObjectMapper().readTree(json);
            } catch (IOException e) {
                Logger.error(NAME_TAG, "getReport failed: " + Logger.getStackTraceString(e));
            }
        } else {
            EventContent content = new EventContent();
            EventContent.Event event = new EventContent.Event();
            event.setCode(code);
            event.setMessage(Message);
            event.setTimestamp(formattedDate);
            content.setEvent(event);
            try {
                String json = ServerUtils.toJson(content);
                rootNode = new ObjectMapper().readTree(json);
            } catch (IOException e) {
                Logger.error(NAME_TAG, "getReport failed: " + Logger.getStackTraceString(e));
            }
        }
        return rootNode;
    }

    // Stores the server-issued certificate with the key pair when the returned CSR matches ours
    private void processCertificate(String aliasName) {
        // Requires both pem and csr in the reply's certificate. If the returned CSR differs from
        // the local one, the mismatch is logged and nothing is stored; storing also needs security
        // to be set. Any exception from storeKeyPair is printed and leaves device without a key
        // pair.
        if (device.getCertificate() != null) {
            String pem = device.getCertificate().getPem();
            String respcsr = device.getCertificate().getCsr();
            Logger.debug(NAME_TAG, "server response pem:csr:: " + pem + "::" + respcsr);

            if (respcsr != null && pem != null) {
                if (!csr.equals(respcsr)) {
                    Logger.error(NAME_TAG, "Error csr mismatch: orig:new:: " + csr + "\n" + respcsr);
                } else {
                    if (security != null) {
                        try {
                            // The storage key is derived from the caller's alias and the id the
                            // server returned for the device.
                            security.storeKeyPair(ServerUtils.combineAliasName(aliasName, device.getId()), keyPair, pem);
                            device.setKeyPair(keyPair);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                }
            }
        }
    }

}

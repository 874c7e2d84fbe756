/*
 * Replaces a profile's client certificate in two server round trips. handleProfile queries the
 * device. On GET_DEVICE success a new key pair and CSR are made, put on the device's certificate,
 * and the device is sent back with updateDevice. On UPDATE_DEVICE success the returned PEM is
 * stored with the key pair, if the echoed CSR matches. The csr and keyPair fields carry state
 * between the two phases. Every ending path (no device, update done, any failure) calls
 * completionListener.onComplete().
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.core.ProfileStorage.Profile;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CloudMDMSecurity;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.server.ServerUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.server.models.mdm.Device;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.security.KeyPair;
import java.util.Locale;

public class UpdateClientCertificateProcessor extends PushMessageProcessor implements NetworkOperationListener {
    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:UpdateClientCertificateProcessor";
    /**
     * Written in the GET_DEVICE phase and read in the UPDATE_DEVICE phase of this same instance.
     */
    private String csr;
    private KeyPair keyPair;
    
    /**
     * Field initializers run after super(context) returns, so this sees whatever mContext the base
     * constructor set.
     */
    CloudMDMSecurity cloudMdmSecurity = CloudMDMSecurity.getInstance(mContext);
    
    /**
     * Constructor (see {@link PushMessageProcessor#PushMessageProcessor(Context context)}
     */
    public UpdateClientCertificateProcessor(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onNetworkOperationSuccess(NetworkOperation operation) {
        // The observer is removed on every success. Only the GET_DEVICE branch adds it again
        // before its update request, so an UPDATE_DEVICE callback ends the observation.
        MDMManager.getInstance().removeObserver(this);

        switch (operation) {
            case GET_DEVICE: {
                // Device fetched: attach a fresh CSR and send it to the server
                Device device = MDMManager.getInstance().getDevice();
                if (device != null) {
                    Device.Certificate certificate = device.getCertificate();
                    // A new key pair is made on each run. csr is null if key or CSR generation
                    // threw.
                    csr = generateCsr(profile.getEmail());
                    Logger.debug(TAG, "Csr " + csr);
                    if (csr != null) {
                    	certificate.setCsr(csr);
                    	// The PEM is cleared so that the update carries only the new CSR. If csr
                    	// is null, the certificate is sent back unchanged.
                    	certificate.setPem(null);
                    }
                    device.setCertificate(certificate);
                    MDMManager.getInstance().addObserver(this);

                    MDMManager.getInstance().setUrl(profile.getManagementService());
                    MDMManager.getInstance().updateDevice(mContext, profile.getId(), device);
                } else {
                    // With no device fetched, the run ends without any update.
                    completionListener.onComplete();
                }
                break;
            }

            case UPDATE_DEVICE: {
                Device device = MDMManager.getInstance().getDevice();
                // With a null csr no new key was made, so nothing is installed.
                if(csr != null)
                    applyCertificate(device);

                completionListener.onComplete();
                break;
            }

            default: {
                Logger.error(TAG, "Unhandled Operation: " + operation.toString());
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void onNetworkOperationFailure(NetworkOperation operation, ReturnCode returnCode, int status) {
        MDMManager.getInstance().removeObserver(this);
        // A failure in either phase ends the run. A key pair made in GET_DEVICE is then never
        // stored.
        completionListener.onComplete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enum<?> onPropertyChange(Enum<?> property) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleProfile(Profile profile) {
        // A missing alias is only logged; the device query goes ahead anyway.
        String lAlias = ServerUtils.resolveKeyAlias(mContext, this.profile.getId(), this.profile.getDeviceId());

        if(lAlias == null) {
            Logger.error(TAG, "Device does not have existing CSR");
        }

        MDMManager.getInstance().addObserver(this);

        MDMManager.getInstance().setUrl(this.profile.getManagementService());
		MDMManager.getInstance().queryDevice(mContext, this.profile.getId(), this.profile.getDeviceId());
    }

    private String generateCsr(String email) {
        String csr =null;
        try {
        	keyPair  = cloudMdmSecurity.generateKeyPair();
            Logger.debug(TAG, "Send inputs for CSR:"+email+":"+keyPair);
            // The email fills three of the CSR inputs, and the country comes from the default
            // locale.
            csr =  cloudMdmSecurity.createCsr(keyPair, email, Locale.getDefault().getCountry(), email, email);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return csr;
    }

    private void applyCertificate(Device device) {
        if (device.getCertificate() != null) {
            String cert = device.getCertificate().getPem();
            String csrResponse =  device.getCertificate().getCsr();

            Logger.debug(TAG, "server response pem:csr:: "+cert+"::"+csrResponse);

            if (csrResponse != null && cert != null) {
                // The server must echo back the exact CSR that was sent. For example, if csr is
                // "A" and csrResponse is "B", only an error is logged and no key is stored.
                if (!csr.equals(csrResponse)) {
                    Logger.error(TAG, "Error csr mismatch: orig:new:: "+ csr + "\n" + csrResponse);
                } else {
                    try {
                    	// The key pair and PEM are stored under the alias combined from profile id
                    	// and device id, the same alias that UnenrollProcessor deletes.
                    	cloudMdmSecurity.storeKeyPair(ServerUtils.combineAliasName(profile.getId(), profile.getDeviceId()), keyPair, cert);
                        device.setKeyPair(keyPair);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

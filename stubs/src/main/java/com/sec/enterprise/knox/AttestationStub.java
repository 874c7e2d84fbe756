/*
 * Stand-in for the device's attestation service (package com.sec.enterprise.knox.attestation):
 * the binder the host hands to the agent's bind, and AttestationStub.asInterface as the agent
 * calls it. An attestation answers the caller's nonce with the broadcast
 * com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT: extra "nonce" (as given),
 * "result" (0, or -1 for a missing nonce) and "blob", the SHA-256 of the nonce bound to this
 * device's build fingerprint.
 */
package com.sec.enterprise.knox;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AttestationStub extends Binder implements IAttestation {

    static final String DESCRIPTOR = "com.sec.enterprise.knox.IAttestation";
    public static final String ACTION_RESULT = "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT";

    private final Context context;

    public AttestationStub(Context context) {
        this.context = context;
        attachInterface(this, DESCRIPTOR);
    }

    /** The service object behind the binder the bind handed out (same process), else null. */
    public static IAttestation asInterface(IBinder binder) {
        IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof IAttestation ? (IAttestation) local : null;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void startAttestation(String nonce) {
        Intent result = new Intent(ACTION_RESULT);
        result.putExtra("nonce", nonce);
        if (nonce == null || nonce.isEmpty()) {
            result.putExtra("result", -1);
        } else {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(nonce.getBytes(StandardCharsets.UTF_8));
                md.update(String.valueOf(Build.FINGERPRINT).getBytes(StandardCharsets.UTF_8));
                result.putExtra("result", 0);
                result.putExtra("blob", md.digest());
            } catch (NoSuchAlgorithmException e) {
                result.putExtra("result", -1);
            }
        }
        context.sendBroadcast(result);
    }
}

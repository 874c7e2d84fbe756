/*
 * Stand-in for the vendor platform's attestation service interface (the binder the agent gets by
 * binding com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE). Policy scripts call
 * it; the result comes back as the KNOX_ATTESTATION_RESULT broadcast. See AttestationStub.
 */
package com.sec.enterprise.knox;

import android.os.IInterface;
import android.os.RemoteException;

public interface IAttestation extends IInterface {

    /** Attests the device for the caller's nonce; the answer is broadcast. */
    void startAttestation(String nonce) throws RemoteException;
}

/*
 * Declares a three-call binder interface (start update, apply policies, clean up), where each call
 * returns a boolean, and writes the AIDL-style plumbing for it by hand. A service implements Stub,
 * whose onTransact maps each transaction code to the matching method and writes the result back as
 * an int. Clients call asInterface to get either the local object or a Proxy that turns each call
 * into a transaction. Both sides must agree on the descriptor string and on the code numbering, so
 * the codes are fixed offsets from FIRST_CALL_TRANSACTION.
 */
package com.sec.enterprise.knox.UpdateService;

import android.os.IBinder;

public interface IUpdate extends android.os.IInterface {
	
	public boolean startUpdate() throws android.os.RemoteException;	
	public boolean applyPolicies() throws android.os.RemoteException;
	public boolean cleanUp() throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements IUpdate {

        /**
         * The proxy writes this as the interface token and the stub checks it with
         * enforceInterface, so a parcel built for a different interface is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.sec.enterprise.knox.UpdateService.IUpdate";
        /**
         * The codes are numbered 0, 1 and 2 from FIRST_CALL_TRANSACTION; reordering them on only
         * one side would send calls to the wrong method.
         */
        static final int TRANSACTION_startUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_applyPolicies = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_cleanUp = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object when the binder
            // lives in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when the binder is in-process, and
         * otherwise a Proxy wrapping the remote binder.
         */
        public static IUpdate asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);

            if (((iin != null) && (iin instanceof IUpdate))) {
                return ((IUpdate) iin);
            }

            return new IUpdate.Stub.Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {

            switch (code) {
                // Answers the standard descriptor query so a caller can check which interface the
                // binder speaks.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_startUpdate: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.startUpdate();
                    reply.writeNoException();
                    // Booleans travel as ints, 1 for true and 0 for false; the proxy reads any
                    // nonzero value as true.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }	
                case TRANSACTION_applyPolicies: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.applyPolicies();
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }	
                case TRANSACTION_cleanUp: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.cleanUp();
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }	
            }
            // Unknown codes are left to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUpdate {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            public boolean startUpdate() throws android.os.RemoteException{
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_startUpdate, _data, _reply, 0);
                    // Rethrows an exception recorded by the remote side before the result is read;
                    // on the normal path the stub has written no exception, so execution continues
                    // to the int.
                    _reply.readException();
                    _result = (0 != _reply.readInt());                    
                } finally {
                    // Both parcels come from a pool and are recycled in finally, so they are
                    // returned even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            
            public boolean applyPolicies() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same marshalling as startUpdate, differing only in the transaction code.
                    mRemote.transact(Stub.TRANSACTION_applyPolicies, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());                    
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }	
            
            public boolean cleanUp() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same marshalling again, with the cleanUp code; the stub must map this code
                    // to cleanUp for the call to reach it.
                    mRemote.transact(Stub.TRANSACTION_cleanUp, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());                    
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }	            
        }
    }

}

/*
 * Carries the answer of an account call back to whoever asked for it, over a binder. The answering
 * side holds an IAccountManagerResponse, which Stub.asInterface turns into a Proxy when the
 * receiver lives in another process. The Proxy writes the interface token and then the arguments,
 * and makes a blocking transaction. Stub.onTransact on the receiving side checks the token, reads
 * the arguments in the same order and calls the receiver's own onResult or onError.
 */
package android.accounts.special;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback through which MiniAccountManager answers a call: onResult with the result bundle, or
 * onError with an AccountManager.ERROR_CODE_* and a message.
 */
public interface IAccountManagerResponse extends IInterface {
    String DESCRIPTOR = "android.accounts.special.IAccountManagerResponse";

    void onResult(Bundle value) throws RemoteException;

    void onError(int errorCode, String errorMessage) throws RemoteException;

    /**
     * Subclassed by the receiver of the answer. The constructor registers the object under
     * DESCRIPTOR, so asInterface can return the object itself when called in the same process.
     */
    abstract class Stub extends android.os.Binder implements IAccountManagerResponse {
        /**
         * Both sides must agree on these codes: onResult is FIRST_CALL_TRANSACTION (1) and onError
         * is the next one.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy.
         */
        public static IAccountManagerResponse asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IAccountManagerResponse)
                return (IAccountManagerResponse) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onResult:
                    data.enforceInterface(DESCRIPTOR);
                    // The int before the bundle marks presence: 0 means the Proxy was given a null
                    // bundle and nothing else follows for it.
                    onResult(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    // The error code is read before the message because the Proxy wrote them in
                    // that order.
                    int errorCode = data.readInt();
                    onError(errorCode, data.readString());
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled here go to Binder, which handles its own system codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IAccountManagerResponse {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(Bundle value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (value != null) {
                        data.writeInt(1);
                        value.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes a two-way call that blocks until the receiver's onTransact
                    // returns. readException then rethrows any exception the receiver wrote, and
                    // the finally block returns both parcels to the pool whether or not the call
                    // throws.
                    mRemote.transact(TRANSACTION_onResult, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    data.writeString(errorMessage);
                    mRemote.transact(TRANSACTION_onError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

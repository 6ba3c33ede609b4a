/*
 * Defines a two-call binder interface for fetching a ComponentName and an IBinder from another
 * process, with a Stub and Proxy pair. A service extends Stub, whose onTransact decodes each call
 * code, runs the matching abstract method and writes the result. Clients pass the binder they
 * receive to asInterface and get either the local Stub or a Proxy that packs each call into a
 * Parcel, transacts it and reads the reply in the order Stub wrote it. Both sides must agree on
 * the descriptor string and the transaction codes.
 */
package com.selredex.double_another.client;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBindService extends IInterface {
    abstract class Stub extends Binder implements IBindService {
        /**
         * These codes must match between Stub.onTransact and Proxy. Changing one side alone
         * breaks the calls.
         */
        static final int TRANSACTION_getComponent = 1;
        static final int TRANSACTION_getBinder = 2;

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface in the same
            // process finds it; the same string is the token each Proxy writes and onTransact
            // enforces.
            attachInterface(this, "com.selredex.double_another.client.IBindService");
        }

        /**
         * A binder in the same process returns its local object directly. A remote binder is
         * wrapped in Proxy. Null gives null.
         */
        public static IBindService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iInterface = binder.queryLocalInterface("com.selredex.double_another.client.IBindService");
            // The instanceof check also falls back to Proxy when a local object under this
            // descriptor is not an IBindService.
            if (iInterface == null || !(iInterface instanceof IBindService)) {
                return new Proxy(binder);
            }

            return (IBindService) iInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers a descriptor query without any interface token check.
                    reply.writeString("com.selredex.double_another.client.IBindService");
                    return true;
                }
                case TRANSACTION_getComponent: {
                    // enforceInterface throws SecurityException when the caller wrote a different
                    // descriptor, so a mismatched Proxy fails here before getComponent runs.
                    data.enforceInterface("com.selredex.double_another.client.IBindService");
                    ComponentName cn = getComponent();
                    // writeNoException comes before every payload; Proxy's readException consumes
                    // it and rethrows any exception written in its place.
                    reply.writeNoException();
                    // A 1 or 0 flag comes before the ComponentName so a null result can be sent.
                    // Proxy.getComponent reads the same flag.
                    if (cn != null) {
                        reply.writeInt(1);
                        cn.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getBinder: {
                    data.enforceInterface("com.selredex.double_another.client.IBindService");
                    IBinder b = getBinder();
                    reply.writeNoException();
                    // writeStrongBinder accepts null and readStrongBinder on the Proxy side then
                    // returns null, so no presence flag is needed here.
                    reply.writeStrongBinder(b);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IBindService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the Proxy itself.
                return this.remote;
            }

            @Override
            public ComponentName getComponent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ComponentName result;
                try {
                    data.writeInterfaceToken("com.selredex.double_another.client.IBindService");
                    // Flag 0 makes a blocking two-way call, so reply holds the result once
                    // transact returns.
                    this.remote.transact(TRANSACTION_getComponent, data, reply, 0);
                    reply.readException();
                    if (reply.readInt() != 0) {
                        result = ComponentName.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    // Both parcels come from the shared pool and are recycled even when transact
                    // or readException throws; result has already been read by then.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public IBinder getBinder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder b;
                try {
                    data.writeInterfaceToken("com.selredex.double_another.client.IBindService");
                    this.remote.transact(TRANSACTION_getBinder, data, reply, 0);
                    reply.readException();
                    b = reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return b;
            }
        }
    }

    ComponentName getComponent() throws RemoteException;

    IBinder getBinder() throws RemoteException;
}

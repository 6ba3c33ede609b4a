/*
 * Carries user-manager calls across a binder. A caller gets an IUserManager through
 * Stub.asInterface, which hands back the in-process object itself or a Proxy that packs each call
 * into a Parcel and sends it under that method's code. On the receiving side, Stub.onTransact
 * reads the code, checks the interface token, unpacks the arguments, calls the method a subclass
 * implements, and writes an exception header followed by the result. Optional objects travel
 * behind an int marker, 1 for present and 0 for null, and booleans travel as ints.
 */
package android.os.special;

import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the virtual user manager (UserManagerService in the core process). Proxy and
 * Stub.onTransact share the transaction codes and the order of the arguments.
 */
public interface IUserManager extends IInterface {
    /**
     * Interface token written first into every request and checked on receipt. A Proxy and a Stub
     * built with different strings reject each other's calls, and asInterface uses the same string
     * to find a local implementation.
     */
    String DESCRIPTOR = "android.os.special.IUserManager";
    UserInfo getUserInfo(int userId) throws RemoteException;
    UserInfo createUser(String name, int flags) throws RemoteException;
    List<UserInfo> getUsers(boolean excludeDying) throws RemoteException;
    boolean removeUser(int userId) throws RemoteException;
    void setUserName(int userId, String name) throws RemoteException;
    void setUserIcon(int userId, Bitmap icon) throws RemoteException;
    /**
     * The icon comes back as a file descriptor, while setUserIcon sends a Bitmap. A non-null
     * result holds an open descriptor, which the caller closes when done.
     */
    ParcelFileDescriptor getUserIcon(int userId) throws RemoteException;
    void setGuestEnabled(boolean enable) throws RemoteException;
    boolean isGuestEnabled() throws RemoteException;
    void wipeUser(int userId) throws RemoteException;
    int getUserSerialNumber(int userId) throws RemoteException;
    /**
     * Takes a serial number where getUserSerialNumber returns one, and returns a user id; both
     * directions travel as a single int.
     */
    int getUserHandle(int userSerialNumber) throws RemoteException;
    Bundle getUserRestrictions(int userId) throws RemoteException;
    void setUserRestriction(String key, boolean value, int userId) throws RemoteException;
    void setUserRestrictions(Bundle restrictions, int userId) throws RemoteException;
    UserInfo createProfileForUser(String name, int flags, int userId) throws RemoteException;
    boolean markGuestForDeletion(int userId) throws RemoteException;
    void setUserEnabled(int userId) throws RemoteException;
    boolean canAddMoreManagedProfiles() throws RemoteException;
    List<UserInfo> getProfiles(int userId, boolean enabledOnly) throws RemoteException;
    int getCredentialOwnerProfile(int userId) throws RemoteException;
    UserInfo getProfileParent(int userId) throws RemoteException;
    Bundle getApplicationRestrictions(String packageName) throws RemoteException;
    Bundle getApplicationRestrictionsForUser(String packageName, int userId) throws RemoteException;
    void setApplicationRestrictions(String packageName, Bundle restrictions, int userId) throws RemoteException;
    boolean setRestrictionsChallenge(String newPin) throws RemoteException;
    void removeRestrictions() throws RemoteException;
    void setDefaultGuestRestrictions(Bundle restrictions) throws RemoteException;
    Bundle getDefaultGuestRestrictions() throws RemoteException;
    /**
     * The only method with a long result; both sides must use writeLong and readLong for it.
     */
    long getUserCreationTime(int userId) throws RemoteException;
    boolean isRestricted() throws RemoteException;
    void setSystemControlledUserRestriction(String key, boolean value, int userId) throws RemoteException;
    /**
     * Returns an int, while setRestrictionsChallenge and hasRestrictionsChallenge return booleans;
     * the value goes over the wire unchanged.
     */
    int checkRestrictionsChallenge(String pin) throws RemoteException;
    boolean hasRestrictionsChallenge() throws RemoteException;
    boolean hasUserRestriction(String restrictionKey, int userId) throws RemoteException;

    /**
     * Receiving side. A subclass implements the IUserManager methods, and the constructor
     * registers it under DESCRIPTOR, so the binder answers queryLocalInterface with the subclass
     * itself.
     */
    abstract class Stub extends android.os.Binder implements IUserManager {
        /**
         * Codes are numbered from FIRST_CALL_TRANSACTION (1) in declaration order, so getUserInfo
         * is 1 and hasUserRestriction is 35. The peer must use the same numbering, because a code
         * matched to a different case would read the request's arguments with the wrong layout.
         */
        static final int TRANSACTION_getUserInfo = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_createUser = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getUsers = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeUser = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setUserName = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setUserIcon = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getUserIcon = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_setGuestEnabled = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isGuestEnabled = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_wipeUser = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getUserSerialNumber = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getUserHandle = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getUserRestrictions = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setUserRestriction = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_setUserRestrictions = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_createProfileForUser = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_markGuestForDeletion = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setUserEnabled = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_canAddMoreManagedProfiles = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getProfiles = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_getCredentialOwnerProfile = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_getProfileParent = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getApplicationRestrictions = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_getApplicationRestrictionsForUser = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setApplicationRestrictions = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_setRestrictionsChallenge = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_removeRestrictions = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_setDefaultGuestRestrictions = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_getDefaultGuestRestrictions = IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_getUserCreationTime = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_isRestricted = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setSystemControlledUserRestriction = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_checkRestrictionsChallenge = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_hasRestrictionsChallenge = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_hasUserRestriction = IBinder.FIRST_CALL_TRANSACTION + 34;

        /**
         * attachInterface makes queryLocalInterface(DESCRIPTOR) return this object, which is how
         * asInterface skips the Proxy inside the same process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a Proxy.
         */
        public static IUserManager asInterface(IBinder obj) {
            if (obj == null)
                return null;
            // A binder from another process returns null here, so the instanceof test fails and
            // calls go through a new Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IUserManager)
                return (IUserManager) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the binder, so it returns itself, while a Proxy returns the
            // remote binder it wraps.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Runs for each incoming call. Each case reads exactly the fields its Proxy method
            // wrote, in the same order; reading one field too few or too many would shift every
            // later read and hand the implementation wrong values.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor probe sent by the binder's getInterfaceDescriptor.
                    // This is the one case that reads no token from data.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUserInfo: {
                    // enforceInterface reads the token the Proxy wrote and throws
                    // SecurityException when it differs from DESCRIPTOR, before any argument is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    UserInfo _result = getUserInfo(_userId);
                    // The exception header goes first because Proxy.readException consumes it
                    // before reading the result. An exception thrown by the implementation leaves
                    // onTransact before this header is written.
                    reply.writeNoException();
                    // A null result is sent as just the int 0; a non-null one is sent as 1
                    // followed by its fields, and the Proxy reads the int before deciding whether
                    // to call UserInfo.CREATOR.
                    if (_result != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // reply. Classes that own resources may release them after writing under
                        // this flag.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_createUser: {
                    data.enforceInterface(DESCRIPTOR);
                    String _name = data.readString();
                    int _flags = data.readInt();
                    UserInfo _result = createUser(_name, _flags);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getUsers: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true, matching the Proxy's 1 for true and 0 for
                    // false.
                    boolean _excludeDying = data.readInt() != 0;
                    List<UserInfo> _result = getUsers(_excludeDying);
                    reply.writeNoException();
                    // writeTypedList writes the element count and then each element behind its own
                    // marker. A null list is written as a count of -1, which the Proxy's
                    // createTypedArrayList turns back into null.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_removeUser: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    boolean _result = removeUser(_userId);
                    reply.writeNoException();
                    // The boolean result is written as 1 or 0; the Proxy treats any nonzero value
                    // as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setUserName: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    // The user id is read before the name because the Proxy wrote them in that
                    // order.
                    String _name = data.readString();
                    setUserName(_userId, _name);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUserIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    // The marker is read first; only a 1 makes Bitmap.CREATOR read the bitmap's
                    // data.
                    Bitmap _icon = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    setUserIcon(_userId, _icon);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUserIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    ParcelFileDescriptor _result = getUserIcon(_userId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // With PARCELABLE_WRITE_RETURN_VALUE, a ParcelFileDescriptor closes its
                        // own descriptor after writing it. The receiver gets its own copy, so the
                        // implementation's descriptor is not left open here.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setGuestEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _enable = data.readInt() != 0;
                    setGuestEnabled(_enable);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isGuestEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isGuestEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_wipeUser: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    wipeUser(_userId);
                    // A void method replies with the exception header alone; the Proxy still waits
                    // for this reply, so the call does not return before wipeUser finishes.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUserSerialNumber: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    // The int result goes back unchanged after the header.
                    int _result = getUserSerialNumber(_userId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUserHandle: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userSerialNumber = data.readInt();
                    // The argument here is a serial number, not a user id; the result is the user
                    // id.
                    int _result = getUserHandle(_userSerialNumber);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getUserRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    Bundle _result = getUserRestrictions(_userId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setUserRestriction: {
                    data.enforceInterface(DESCRIPTOR);
                    // Three fields in order: key string, boolean as int, user id. A call with
                    // ("k", true, 10) arrives as "k", 1, 10 after the token.
                    String _key = data.readString();
                    boolean _value = data.readInt() != 0;
                    int _userId = data.readInt();
                    setUserRestriction(_key, _value, _userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setUserRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    // The bundle comes before the user id, so its marker has to be read first,
                    // even when it is 0 and no bundle follows.
                    Bundle _restrictions = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    int _userId = data.readInt();
                    setUserRestrictions(_restrictions, _userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_createProfileForUser: {
                    data.enforceInterface(DESCRIPTOR);
                    String _name = data.readString();
                    int _flags = data.readInt();
                    // The same layout as createUser with the user id appended after the flags.
                    int _userId = data.readInt();
                    UserInfo _result = createProfileForUser(_name, _flags, _userId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_markGuestForDeletion: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    boolean _result = markGuestForDeletion(_userId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setUserEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    setUserEnabled(_userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_canAddMoreManagedProfiles: {
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments follow the token; the reply carries only the header and the
                    // boolean.
                    boolean _result = canAddMoreManagedProfiles();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getProfiles: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    // The user id comes before the flag: getProfiles(10, true) arrives as 10 then
                    // 1.
                    boolean _enabledOnly = data.readInt() != 0;
                    List<UserInfo> _result = getProfiles(_userId, _enabledOnly);
                    reply.writeNoException();
                    // A null list from the implementation is sent as count -1 rather than an empty
                    // list.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getCredentialOwnerProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    int _result = getCredentialOwnerProfile(_userId);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getProfileParent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    UserInfo _result = getProfileParent(_userId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getApplicationRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the package name is sent; getApplicationRestrictionsForUser reads a
                    // user id after it.
                    String _packageName = data.readString();
                    Bundle _result = getApplicationRestrictions(_packageName);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getApplicationRestrictionsForUser: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    int _userId = data.readInt();
                    Bundle _result = getApplicationRestrictionsForUser(_packageName, _userId);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_setApplicationRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    String _packageName = data.readString();
                    // Layout: package name, bundle marker (plus the bundle when the marker is 1),
                    // then the user id last. Reading the user id before the bundle would take the
                    // marker instead.
                    Bundle _restrictions = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    int _userId = data.readInt();
                    setApplicationRestrictions(_packageName, _restrictions, _userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRestrictionsChallenge: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null pin arrives as a null string, because writeString and readString
                    // carry null through.
                    String _newPin = data.readString();
                    boolean _result = setRestrictionsChallenge(_newPin);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_removeRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing but the token is read; the call takes no arguments.
                    removeRestrictions();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDefaultGuestRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    // The only argument is the optional bundle, so a 0 marker is the whole payload
                    // after the token.
                    Bundle _restrictions = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    setDefaultGuestRestrictions(_restrictions);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDefaultGuestRestrictions: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = getDefaultGuestRestrictions();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_getUserCreationTime: {
                    data.enforceInterface(DESCRIPTOR);
                    int _userId = data.readInt();
                    // Written as a long, 8 bytes; writing it as an int would leave the Proxy's
                    // readLong reading past the end of the result.
                    long _result = getUserCreationTime(_userId);
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_isRestricted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isRestricted();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setSystemControlledUserRestriction: {
                    data.enforceInterface(DESCRIPTOR);
                    String _key = data.readString();
                    boolean _value = data.readInt() != 0;
                    int _userId = data.readInt();
                    setSystemControlledUserRestriction(_key, _value, _userId);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_checkRestrictionsChallenge: {
                    data.enforceInterface(DESCRIPTOR);
                    String _pin = data.readString();
                    // The int result goes back unchanged after the header.
                    int _result = checkRestrictionsChallenge(_pin);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_hasRestrictionsChallenge: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = hasRestrictionsChallenge();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasUserRestriction: {
                    data.enforceInterface(DESCRIPTOR);
                    // Key first, then user id, matching the Proxy's write order.
                    String _restrictionKey = data.readString();
                    int _userId = data.readInt();
                    boolean _result = hasUserRestriction(_restrictionKey, _userId);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Unknown codes go to Binder, which handles its own system codes and returns false for
            // the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUserManager {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so asBinder on a Proxy and on the object it
                // stands for refer to the same remote object.
                return mRemote;
            }

            @Override
            public UserInfo getUserInfo(int userId) throws RemoteException {
                // Both parcels come from a shared pool and must go back through recycle; the
                // finally block does that even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UserInfo _result;
                try {
                    // The token must be the first thing in the request, because the Stub's
                    // enforceInterface reads it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    // Flag 0 makes a two-way call that blocks until the remote onTransact returns.
                    // A dead remote process surfaces as a RemoteException here, for example a
                    // DeadObjectException.
                    mRemote.transact(Stub.TRANSACTION_getUserInfo, data, reply, 0);
                    // Reads the header the Stub wrote first, rethrowing any exception recorded
                    // there, such as the SecurityException from a token mismatch, before any
                    // result is read.
                    reply.readException();
                    // The result is read inside the try block because the reply's contents are
                    // gone once the parcel is recycled.
                    _result = reply.readInt() != 0 ? UserInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // The value read before recycling is returned after the finally block has run.
                return _result;
            }

            @Override
            public UserInfo createUser(String name, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UserInfo _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    // The name is written before the flags, the order in which the Stub reads
                    // them.
                    data.writeInt(flags);
                    mRemote.transact(Stub.TRANSACTION_createUser, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt() != 0 ? UserInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<UserInfo> getUsers(boolean excludeDying) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<UserInfo> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is written as 1 or 0.
                    data.writeInt(excludeDying ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_getUsers, data, reply, 0);
                    reply.readException();
                    // Returns null when the Stub wrote a null list, and otherwise a new list with
                    // one element per entry.
                    _result = reply.createTypedArrayList(UserInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean removeUser(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_removeUser, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true.
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setUserName(int userId, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    // The user id is written first and the name second, matching the Stub.
                    data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_setUserName, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setUserIcon(int userId, Bitmap icon) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    // A null icon is sent as the single marker 0, and the Stub passes null on to
                    // setUserIcon.
                    if (icon != null) {
                        data.writeInt(1);
                        icon.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setUserIcon, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ParcelFileDescriptor getUserIcon(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ParcelFileDescriptor _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getUserIcon, data, reply, 0);
                    reply.readException();
                    // A non-null result is a new ParcelFileDescriptor held by this process, which
                    // the caller closes when done.
                    _result = reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setGuestEnabled(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag travels as 1 or 0.
                    data.writeInt(enable ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setGuestEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isGuestEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isGuestEnabled, data, reply, 0);
                    reply.readException();
                    // No arguments are sent; the reply holds the header and one int.
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void wipeUser(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_wipeUser, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getUserSerialNumber(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getUserSerialNumber, data, reply, 0);
                    reply.readException();
                    // The int result is read unchanged.
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getUserHandle(int userSerialNumber) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The argument is a serial number; the reply is a user id.
                    data.writeInt(userSerialNumber);
                    mRemote.transact(Stub.TRANSACTION_getUserHandle, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public Bundle getUserRestrictions(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getUserRestrictions, data, reply, 0);
                    reply.readException();
                    // A 0 marker gives null; otherwise Bundle.CREATOR reads the bundle that
                    // follows it.
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setUserRestriction(String key, boolean value, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(value ? 1 : 0);
                    // Order key, flag, user id. A call with ("k", false, 0) sends "k", 0, 0 after
                    // the token, so swapping the last two writes would go unnoticed on the wire
                    // but change the meaning.
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_setUserRestriction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setUserRestrictions(Bundle restrictions, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (restrictions != null) {
                        data.writeInt(1);
                        restrictions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The user id is written after the optional bundle, where the Stub expects it
                    // whether or not a bundle was sent.
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_setUserRestrictions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public UserInfo createProfileForUser(String name, int flags, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UserInfo _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(name);
                    data.writeInt(flags);
                    // Name, flags and then the target user id; the Stub reads these three in the
                    // same order before calling createProfileForUser.
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_createProfileForUser, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt() != 0 ? UserInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean markGuestForDeletion(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_markGuestForDeletion, data, reply, 0);
                    reply.readException();
                    // The boolean result is read from the int that follows the header.
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setUserEnabled(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Void call: the reply carries only the header that readException checks.
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_setUserEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean canAddMoreManagedProfiles() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent.
                    mRemote.transact(Stub.TRANSACTION_canAddMoreManagedProfiles, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public List<UserInfo> getProfiles(int userId, boolean enabledOnly) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<UserInfo> _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    // Two ints, the user id and then the flag as 1 or 0.
                    data.writeInt(enabledOnly ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_getProfiles, data, reply, 0);
                    reply.readException();
                    _result = reply.createTypedArrayList(UserInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public int getCredentialOwnerProfile(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getCredentialOwnerProfile, data, reply, 0);
                    reply.readException();
                    // The int result is read unchanged.
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public UserInfo getProfileParent(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                UserInfo _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getProfileParent, data, reply, 0);
                    reply.readException();
                    // A 0 marker gives a null parent; otherwise UserInfo.CREATOR reads the object
                    // that follows.
                    _result = reply.readInt() != 0 ? UserInfo.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public Bundle getApplicationRestrictions(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the package name is sent, with no user id.
                    data.writeString(packageName);
                    mRemote.transact(Stub.TRANSACTION_getApplicationRestrictions, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public Bundle getApplicationRestrictionsForUser(String packageName, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // The same request as getApplicationRestrictions, with the user id appended
                    // after the name.
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getApplicationRestrictionsForUser, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setApplicationRestrictions(String packageName, Bundle restrictions, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    // The optional bundle sits between the package name and the user id, in the
                    // order the Stub reads them.
                    if (restrictions != null) {
                        data.writeInt(1);
                        restrictions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_setApplicationRestrictions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean setRestrictionsChallenge(String newPin) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null pin is written as a null string and arrives as null.
                    data.writeString(newPin);
                    mRemote.transact(Stub.TRANSACTION_setRestrictionsChallenge, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void removeRestrictions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request carries only the token.
                    mRemote.transact(Stub.TRANSACTION_removeRestrictions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDefaultGuestRestrictions(Bundle restrictions) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null bundle is sent as the marker 0 alone.
                    if (restrictions != null) {
                        data.writeInt(1);
                        restrictions.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setDefaultGuestRestrictions, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getDefaultGuestRestrictions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The reply holds the header, a marker and, when the marker is 1, the bundle.
                    mRemote.transact(Stub.TRANSACTION_getDefaultGuestRestrictions, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public long getUserCreationTime(int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                long _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_getUserCreationTime, data, reply, 0);
                    reply.readException();
                    // Read as a long to match the Stub's writeLong; readInt would take only half
                    // the value.
                    _result = reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isRestricted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isRestricted, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true.
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public void setSystemControlledUserRestriction(String key, boolean value, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeInt(value ? 1 : 0);
                    // The layout is the same as setUserRestriction, key, flag, user id, but under
                    // its own code, so the Stub dispatches it to a different method.
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_setSystemControlledUserRestriction, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int checkRestrictionsChallenge(String pin) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pin);
                    mRemote.transact(Stub.TRANSACTION_checkRestrictionsChallenge, data, reply, 0);
                    reply.readException();
                    // The int result is returned as written.
                    _result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasRestrictionsChallenge() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasRestrictionsChallenge, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true.
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasUserRestriction(String restrictionKey, int userId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(restrictionKey);
                    // The key goes first and the user id second.
                    data.writeInt(userId);
                    mRemote.transact(Stub.TRANSACTION_hasUserRestriction, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true; the value is read before the finally block
                    // recycles the reply.
                    _result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }
        }
    }
}

/*
 * Wraps the IUserManager remote service, reached through PluginManager, in a process-wide
 * singleton that exposes user, profile, guest and restriction queries. Nearly every method
 * forwards straight to mService and catches RemoteException, returning a default instead: null for
 * objects, false for booleans, -1 for handles and serials, and 0 for the challenge check and
 * creation time. The singleton is created lazily in getInstance and cleared when the remote binder
 * dies, so the next getInstance call builds a fresh proxy. The maximum user count comes from
 * MAXUSERLIMIT rather than from the service.
 */
package android.os.special;

import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.selredex.double_another.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

public class MiniUserManager {
    /**
     * Proxy for the remote user manager; it is fixed per instance, so a dead binder is replaced
     * only by building a new instance.
     */
    private final IUserManager mService;
    
    /**
     * Upper bound returned by getMaxSupportedUsers; with 1, supportsMultipleUsers is false and
     * canAddMoreUsers allows a user only when no non-guest user exists.
     */
    public static final int MAXUSERLIMIT = 1;
    
    
    /**
     * Restriction key, set to true by addDefaultUserRestrictions together with DISALLOW_SMS.
     */
    public static final String DISALLOW_OUTGOING_CALLS = "no_outgoing_calls";

    /**
     * Specifies if a user is disallowed from sending and receiving
     * SMS messages.
     */
    public static final String DISALLOW_SMS = "no_sms";

    /**
     * Shared singleton; getInstance sets it and the death callback resets it to null, both under
     * the class lock.
     */
    static MiniUserManager instance;
    static String TAG = "MiniUserManager";
    /**
     * Double-checked creation: the unlocked test skips locking once the instance is built, and the
     * inner test stops two racing callers from each constructing one.
     */
    public static MiniUserManager getInstance() {
        if(instance == null){
            synchronized (MiniUserManager.class) {
                if (instance == null) {
                    instance = new MiniUserManager();
                }
            }
        }
        return instance;
    }
    /**
     * Fetches the user manager binder from PluginManager and registers for its death before
     * returning; if linkToDeath throws, the exception is only printed and the instance is still
     * created.
     */
    private MiniUserManager(){
        IBinder userManager = PluginManager.getInstance().getUserManager();
        this.mService = IUserManager.Stub.asInterface(userManager);
        try {
            userManager.linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    // Clearing under the lock that getInstance uses makes the next caller build a
                    // new proxy; code still holding the old instance keeps the old mService.
                    synchronized (MiniUserManager.class) {
                        instance = null;
                    }
                    Log.w(TAG, "MiniUserManager death");
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Always false, because getMaxSupportedUsers yields MAXUSERLIMIT, which is 1.
     */
    public static boolean supportsMultipleUsers() {
        return getMaxSupportedUsers() > 1;
    }
    /**
     * Local lookup of this process's user id; unlike getUserHandle(int), it makes no remote call.
     */
    public int getUserHandle() {
        return UserHandle.myUserId();
    }
    
    /**
     * Reads the name of the current process's user from the service; the empty string is returned
     * on RemoteException.
     */
    public String getUserName() {
        String name = "";
        try {
            name =mService.getUserInfo(getUserHandle()).name;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return name;
    }
    
    /**
     * Constant false; no service call is made.
     */
    public boolean isUserAGoat() {
        return false;
    }
    /**
     * Both running checks ask PluginManager and differ only in the flag passed: false here, true
     * in isUserRunningOrStopping.
     */
    public boolean isUserRunning(UserHandle user) {
        return PluginManager.getInstance().isUserRunning(user.getIdentifier(), false);
    }
    public boolean isUserRunningOrStopping(UserHandle user) {
        return PluginManager.getInstance().isUserRunning(user.getIdentifier(), true);
    }
    /**
     * Null on failure, which callers cannot tell apart from a null answer from the service.
     */
    public UserInfo getUserInfo(int userId) {
        UserInfo result = null;
        try {
            result =  mService.getUserInfo(userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Widens the int serial from getUserSerialNumber, so a failed remote call gives -1.
     */
    public long getSerialNumberForUser(UserHandle user) {
        return getUserSerialNumber(user.getIdentifier());
    }
    
    /**
     * The long serial is narrowed to int for the remote lookup; any negative handle, including the
     * -1 returned on RemoteException, becomes null.
     */
    public UserHandle getUserForSerialNumber(long serialNumber) {
        int ident = getUserHandle((int) serialNumber);
        return ident >= 0 ? new UserHandle(ident) : null;
    }

    
    public UserInfo createUser(String name, int flags) {
        UserInfo result = null;
        try {
            result =mService.createUser(name, flags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Falls back to 1 when getUsers yields null, as after a failed remote call; dying users are
     * included in the count.
     */
    public int getUserCount() {
        List<UserInfo> users = getUsers();
        return users != null ? users.size() : 1;
    }
    /**
     * Passes excludeDying as false, so users being removed are still listed.
     */
    public List<UserInfo> getUsers() {
        List<UserInfo> result = null;
        try {
            result =  mService.getUsers(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public List<UserInfo> getUsers(boolean excludeDying) {
        List<UserInfo> result = null;
        try {
            result =  mService.getUsers(excludeDying);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public boolean removeUser(int userHandle) {
        boolean result = false;
        try {
            result =  mService.removeUser(userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void setUserName(int userHandle, String name) {
        try {
             mService.setUserName(userHandle, name);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void setUserIcon(int userHandle, Bitmap icon) {
        try {
             mService.setUserIcon(userHandle, icon);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public ParcelFileDescriptor getUserIcon(int userHandle) {
        ParcelFileDescriptor result =null;
        try {
            result =  mService.getUserIcon(userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void setGuestEnabled(boolean enable) {
        try {
            mService.setGuestEnabled(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public boolean isGuestEnabled() {
        boolean result = false;
        try {
            result =  mService.isGuestEnabled();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void wipeUser(int userHandle) {
        try {
            mService.wipeUser(userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns MAXUSERLIMIT for every build.
     */
    public static int getMaxSupportedUsers() {
        int result = MAXUSERLIMIT;
        if(Build.ID.startsWith("JVP")){
            
        }
        return result;
    }
    /**
     * Remote handle-to-serial lookup; -1 signals a failed call.
     */
    public int getUserSerialNumber(int userHandle) {
        int result = -1;
        try {
            result =  mService.getUserSerialNumber(userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Inverse of getUserSerialNumber: maps a serial to a handle, or -1 on failure;
     * getUserForSerialNumber relies on it.
     */
    public  int getUserHandle(int userSerialNumber) {
        int result = -1;
        try {
            result =  mService.getUserHandle(userSerialNumber);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public Bundle getUserRestrictions(int userHandle) {
        Bundle result = null;
        try {
            result =  mService.getUserRestrictions(userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Unlike most methods here, both restriction setters log a warning with the exception instead
     * of printing a stack trace.
     */
    public void setUserRestriction(String key, boolean value, int userHandle) {
        try {
            mService.setUserRestriction(key, value, userHandle);
        } catch (RemoteException e) {
            Log.w(TAG, "Could not set user restrictions", e);
        }
    }
    public void setUserRestrictions(Bundle restrictions, UserHandle userHandle) {
        try {
            mService.setUserRestrictions(restrictions, userHandle.getIdentifier());
        } catch (RemoteException e) {
            Log.w(TAG, "Could not set user restrictions", e);
        }
    }
    /**
     * Writes both restriction keys as true into the caller's bundle, replacing any values already
     * stored under them; the bundle must be non-null.
     */
    private static void addDefaultUserRestrictions(Bundle restrictions) {
        restrictions.putBoolean(DISALLOW_OUTGOING_CALLS, true);
        restrictions.putBoolean(DISALLOW_SMS, true);
    }
    
    public UserInfo createProfileForUser(String name, int flags, int userHandle) {
        UserInfo result = null;
        try {
            result =mService.createProfileForUser(name, flags, userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public boolean markGuestForDeletion(int userHandle) {
        boolean result = false;
        try {
            result =  mService.markGuestForDeletion(userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void setUserEnabled(int userHandle) {
        try {
            mService.setUserEnabled(userHandle);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Dying users are excluded and guests are not counted against the limit. Returns false if the
     * remote call fails.
     */
    public boolean canAddMoreUsers() {
        // getUsers(true) leaves out dying users, so a user being removed frees its slot.
        List<UserInfo> users = getUsers(true);
        if (users == null)
            return false;
        int totalUserCount = users.size();

        int aliveUserCount = 0;
        for (int i = 0; i < totalUserCount; i++) {
            UserInfo user = users.get(i);
            // Guests are skipped, so they never count against the limit.
            if (!user.isGuest()) {
                
                    aliveUserCount++;
                
            }
        }
        // With the limit of 1: one non-guest user gives 1 < 1, which is false; only guests or no
        // users gives 0 < 1, which is true.
        return aliveUserCount < getMaxSupportedUsers();
    }
    /**
     * Unlike canAddMoreUsers, this limit is decided by the service; false on failure.
     */
    public boolean canAddMoreManagedProfiles() {
        boolean result = false;
        try {
            result =  mService.canAddMoreManagedProfiles();
        } catch (RemoteException e) {
            Log.w(TAG, "Could not check if we can add more managed profiles", e);
        }
        return result;
    }
    public List<UserInfo> getProfiles(int userHandle, boolean enabledOnly) {
        List<UserInfo> result = null;
        try {
            result =  mService.getProfiles(userHandle, enabledOnly);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Lists the profiles of the calling process's user, enabled ones only, and turns each UserInfo
     * id into a UserHandle in the order the service returns them.
     */
    public List<UserHandle> getUserProfiles() {
        ArrayList<UserHandle> handles = new ArrayList<UserHandle>();
        List<UserInfo> profiles = new ArrayList<UserInfo>();
        try {
            profiles = mService.getProfiles(UserHandle.myUserId(), true);
        } catch (RemoteException e) {
            e.printStackTrace();
            // Returns null rather than an empty list on failure, so callers must check for null.
            return null;
        }
        for (UserInfo ui : profiles) {
            handles.add(new UserHandle(ui.id));
        }
        return handles;
    }
    public int getCredentialOwnerProfile(int userHandle) {
        int result = -1;
        try {
            result =  mService.getCredentialOwnerProfile(userHandle);
        } catch (RemoteException e) {
            Log.w(TAG, "Could not get credential owner", e);
        }
        return result;
    }
    public UserInfo getProfileParent(int userHandle) {
        UserInfo result = null;
        try {
            result =  mService.getProfileParent(userHandle);
        } catch (RemoteException e) {
            Log.w(TAG, "Could not get profile parent", e);
        }
        return result;
    }
    public Bundle getApplicationRestrictions(String packageName) {
        Bundle result = null;
        try {
            result =  mService.getApplicationRestrictions(packageName);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public Bundle getApplicationRestrictionsForUser(String packageName, int userId) {
        Bundle result = null;
        try {
            result = mService.getApplicationRestrictionsForUser(packageName, userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void setApplicationRestrictions(String packageName, Bundle restrictions,
            UserHandle user) {
        try {
            mService.setApplicationRestrictions(packageName, restrictions, user.getIdentifier());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public boolean setRestrictionsChallenge(String newPin) {
        boolean result = false;
        try {
            result =  mService.setRestrictionsChallenge(newPin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void removeRestrictions() {
        try {
            mService.removeRestrictions();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    public void setDefaultGuestRestrictions(Bundle restrictions) {
        try {
            mService.setDefaultGuestRestrictions(restrictions);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public Bundle getDefaultGuestRestrictions() {
        // The empty bundle is only what a failed call returns; on success the service's bundle
        // replaces it, whatever that is.
        Bundle result = new Bundle();;
        try {
            result =  mService.getDefaultGuestRestrictions();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * 0 is returned when the remote call fails.
     */
    public long getUserCreationTime(UserHandle user) {
        long result = 0;
        try {
            result =  mService.getUserCreationTime(user.getIdentifier());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public boolean isRestricted() {
        boolean result = false;
        try {
            result =  mService.isRestricted();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public void setSystemControlledUserRestriction(String key, boolean value, int userId) {
        try {
            mService.setSystemControlledUserRestriction(key, value, userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * The result defaults to 0 when the remote call fails.
     */
    public int checkRestrictionsChallenge(String pin) {
        int result = 0;
        try {
            result =  mService.checkRestrictionsChallenge(pin);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    public boolean hasRestrictionsChallenge() {
        boolean result = false;
        try {
            result =  mService.hasRestrictionsChallenge();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Defaults to false on failure, so a failed check reports the restriction as absent.
     */
    public boolean hasUserRestriction(String restrictionKey, int userId) {
        boolean result = false;
        try {
            
            result =  mService.hasUserRestriction(restrictionKey, userId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

}

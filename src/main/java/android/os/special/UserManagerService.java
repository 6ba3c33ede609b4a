/*
 * Keeps the virtual users in memory: a map of UserInfo by id, plus a restriction bundle for each
 * user, application restrictions for each user and package, and a pin for each user. Every public
 * method is synchronized on the service, so the maps change together. Read methods hand out new
 * UserInfo or Bundle objects, not the stored ones. Only addUser creates users and their
 * restriction bundles, and removeUser drops both, so the two maps keep the same keys. Icons are
 * PNG files named by user id in a "users" folder under the files directory.
 */
package android.os.special;

import android.content.Context;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.selredex.double_another.R;
import com.selredex.helper.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The virtual users, kept in the core process and reached by the plugin processes through
 * MiniUserManager. User 0 is the owner. Calls without a user id act for the calling virtual user.
 */
public class UserManagerService extends IUserManager.Stub {
    private static final String TAG = "UserManagerService";

    /** Results of checkRestrictionsChallenge, as Android's UserManager defines them. */
    public static final int PIN_VERIFICATION_SUCCESS = -1;
    public static final int PIN_VERIFICATION_FAILED_NOT_SET = -2;
    public static final int PIN_VERIFICATION_FAILED_INCORRECT = -3;

    /**
     * The folder is created by setUserIcon the first time an icon is written.
     */
    private final File iconDir;
    /**
     * Insertion order makes getUsers, getProfiles and getUserHandle see the owner first and then
     * the other users in creation order.
     */
    private final LinkedHashMap<Integer, UserInfo> users = new LinkedHashMap<Integer, UserInfo>();
    private final HashMap<Integer, Bundle> restrictions = new HashMap<Integer, Bundle>();
    // user id -> package -> restrictions
    private final HashMap<Integer, HashMap<String, Bundle>> appRestrictions = new HashMap<Integer, HashMap<String, Bundle>>();
    /**
     * The pin is kept as given and compared with equals in checkRestrictionsChallenge.
     */
    private final HashMap<Integer, String> challenges = new HashMap<Integer, String>();
    /**
     * addUser copies this into each new guest, so a later change does not reach existing guests.
     */
    private Bundle defaultGuestRestrictions = new Bundle();
    /**
     * Only stored and reported back by isGuestEnabled; it starts false.
     */
    private boolean guestEnabled;
    /**
     * Starts at 1 because the constructor takes id 0 for the owner, and it only grows, so the id
     * of a removed user is never handed out again.
     */
    private int nextUserId = 1;
    /**
     * Every addUser after the owner also takes nextUserId++, so ids and serials stay equal: the
     * owner is 0/0 and the first created user or profile is 1/1.
     */
    private int nextSerialNumber = 0;

    public UserManagerService(Context context) {
        iconDir = new File(context.getFilesDir(), "users");
        addUser(0, context.getString(R.string.owner_name),
                UserInfo.FLAG_PRIMARY | UserInfo.FLAG_ADMIN | UserInfo.FLAG_INITIALIZED);
    }

    /**
     * Returns the stored object itself, so public callers wrap it in a copy before returning it.
     */
    private UserInfo addUser(int id, String name, int flags) {
        UserInfo info = new UserInfo(id, name, flags);
        info.serialNumber = nextSerialNumber++;
        info.creationTime = System.currentTimeMillis();
        users.put(id, info);
        // A guest starts with a copy of the default guest restrictions, and any other user starts
        // with an empty bundle.
        restrictions.put(id, info.isGuest() ? new Bundle(defaultGuestRestrictions) : new Bundle());
        return info;
    }

    /**
     * Uses this package's Binder rather than android.os.Binder to find the caller's virtual user.
     */
    private static int callingUserId() {
        return android.os.special.Binder.getCallingUserHandle().getIdentifier();
    }

    private File iconFile(int userId) {
        return new File(iconDir, userId + ".png");
    }

    @Override
    public synchronized UserInfo getUserInfo(int userId) {
        UserInfo info = users.get(userId);
        return info == null ? null : new UserInfo(info);
    }

    @Override
    public synchronized UserInfo createUser(String name, int flags) {
        // Always succeeds, and the caller's flags are stored as given.
        return new UserInfo(addUser(nextUserId++, name, flags));
    }

    @Override
    public synchronized List<UserInfo> getUsers(boolean excludeDying) {
        ArrayList<UserInfo> list = new ArrayList<UserInfo>();
        for (UserInfo info : users.values()) {
            // With excludeDying, users still marked partial and guests flagged by
            // markGuestForDeletion are left out.
            if (excludeDying && (info.partial || info.guestToRemove))
                continue;
            list.add(new UserInfo(info));
        }
        return list;
    }

    /**
     * The owner cannot be removed.
     */
    @Override
    public synchronized boolean removeUser(int userId) {
        // The owner and unknown ids return false and change nothing. The user is dropped before
        // wipeUser runs, so wipeUser finds no UserInfo to clear but still deletes the icon file.
        if (userId == 0 || users.remove(userId) == null)
            return false;
        wipeUser(userId);
        // This has to follow wipeUser: while the key still exists, wipeUser puts a fresh empty
        // bundle under it.
        restrictions.remove(userId);
        Log.i(TAG, "removed user " + userId);
        return true;
    }

    @Override
    public synchronized void setUserName(int userId, String name) {
        UserInfo info = users.get(userId);
        if (info != null)
            info.name = name;
    }

    /**
     * The icon is kept as a PNG file; a null icon deletes it.
     */
    @Override
    public synchronized void setUserIcon(int userId, Bitmap icon) {
        UserInfo info = users.get(userId);
        if (info == null)
            return;
        File file = iconFile(userId);
        if (icon == null) {
            file.delete();
            info.iconPath = null;
            return;
        }
        // Creates the icons folder if it is not there yet.
        iconDir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            // The path is set only after the write succeeds; on an IOException (including failing
            // to open the file) the old path stays.
            info.iconPath = file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "cannot write icon of user " + userId, e);
        }
    }

    @Override
    public synchronized ParcelFileDescriptor getUserIcon(int userId) {
        UserInfo info = users.get(userId);
        if (info == null || info.iconPath == null)
            return null;
        try {
            // The caller gets a read-only descriptor and owns it. A file missing on disk yields
            // null and a log entry.
            return ParcelFileDescriptor.open(new File(info.iconPath), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "cannot read icon of user " + userId, e);
            return null;
        }
    }

    @Override
    public synchronized void setGuestEnabled(boolean enable) {
        guestEnabled = enable;
    }

    @Override
    public synchronized boolean isGuestEnabled() {
        return guestEnabled;
    }

    /**
     * Erases the user's data: restrictions, application restrictions, challenge and icon. The
     * user itself stays.
     */
    @Override
    public synchronized void wipeUser(int userId) {
        // Only an existing user's bundle is reset, so wiping an unknown id creates no entry.
        if (restrictions.containsKey(userId))
            restrictions.put(userId, new Bundle());
        appRestrictions.remove(userId);
        challenges.remove(userId);
        // The icon file is deleted whether or not the user exists.
        iconFile(userId).delete();
        UserInfo info = users.get(userId);
        if (info != null)
            info.iconPath = null;
    }

    @Override
    public synchronized int getUserSerialNumber(int userId) {
        UserInfo info = users.get(userId);
        // Returns -1 for an unknown user.
        return info == null ? -1 : info.serialNumber;
    }

    @Override
    public synchronized int getUserHandle(int userSerialNumber) {
        // Linear scan in creation order; -1 when no user has that serial.
        for (UserInfo info : users.values())
            if (info.serialNumber == userSerialNumber)
                return info.id;
        return -1;
    }

    @Override
    public synchronized Bundle getUserRestrictions(int userId) {
        Bundle bundle = restrictions.get(userId);
        // An unknown user gets an empty bundle rather than null.
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }

    @Override
    public synchronized void setUserRestriction(String key, boolean value, int userId) {
        Bundle bundle = restrictions.get(userId);
        // Ignored for an unknown user, because it has no bundle.
        if (bundle != null)
            bundle.putBoolean(key, value);
    }

    @Override
    public synchronized void setUserRestrictions(Bundle bundle, int userId) {
        // A null bundle stores an empty one; an unknown user is ignored.
        if (users.containsKey(userId))
            restrictions.put(userId, bundle == null ? new Bundle() : new Bundle(bundle));
    }

    /**
     * The new user joins the profile group of userId. Returns null when userId does not exist.
     */
    @Override
    public synchronized UserInfo createProfileForUser(String name, int flags, int userId) {
        UserInfo parent = users.get(userId);
        if (parent == null)
            return null;
        // The first profile makes the parent the head of its own group. Example: the owner 0
        // creating a profile gets profileGroupId 0, and the new user, for example id 3, also gets
        // group 0.
        if (parent.profileGroupId == UserInfo.NO_PROFILE_GROUP_ID)
            parent.profileGroupId = parent.id;
        // The flags come from the caller; nothing here marks the new user as a managed profile.
        UserInfo info = addUser(nextUserId++, name, flags);
        info.profileGroupId = parent.profileGroupId;
        return new UserInfo(info);
    }

    @Override
    public synchronized boolean markGuestForDeletion(int userId) {
        UserInfo info = users.get(userId);
        if (info == null || !info.isGuest())
            return false;
        // Only flags the guest; it stays in the users map until removeUser, and getUsers(true)
        // hides it meanwhile.
        info.guestToRemove = true;
        return true;
    }

    @Override
    public synchronized void setUserEnabled(int userId) {
        UserInfo info = users.get(userId);
        if (info != null)
            info.flags &= ~UserInfo.FLAG_DISABLED;
    }

    /**
     * True while the calling user's profile group holds no managed profile.
     */
    @Override
    public synchronized boolean canAddMoreManagedProfiles() {
        // The calling user's own entry is part of the list, so a managed profile calling this gets
        // false. The nested synchronized call re-enters the lock it already holds.
        for (UserInfo info : getProfiles(callingUserId(), false))
            if (info.isManagedProfile())
                return false;
        return true;
    }

    @Override
    public synchronized List<UserInfo> getProfiles(int userId, boolean enabledOnly) {
        ArrayList<UserInfo> list = new ArrayList<UserInfo>();
        UserInfo user = users.get(userId);
        if (user == null)
            return list;
        for (UserInfo info : users.values()) {
            // A user with no group matches only itself; otherwise every user sharing its group id
            // matches, the group's head included.
            boolean inGroup = info.id == userId || (user.profileGroupId != UserInfo.NO_PROFILE_GROUP_ID
                    && info.profileGroupId == user.profileGroupId);
            if (inGroup && (!enabledOnly || info.isEnabled()))
                list.add(new UserInfo(info));
        }
        return list;
    }

    /**
     * A managed profile's credentials belong to its parent.
     */
    @Override
    public synchronized int getCredentialOwnerProfile(int userId) {
        UserInfo info = users.get(userId);
        // For a profile made by createProfileForUser, the group id is the parent's id.
        if (info != null && info.isManagedProfile() && info.profileGroupId != UserInfo.NO_PROFILE_GROUP_ID)
            return info.profileGroupId;
        return userId;
    }

    @Override
    public synchronized UserInfo getProfileParent(int userId) {
        UserInfo info = users.get(userId);
        // Null for a user with no group and for the group's head, which is its own group id.
        if (info == null || info.profileGroupId == UserInfo.NO_PROFILE_GROUP_ID || info.profileGroupId == userId)
            return null;
        // Returns a copy, or null if the parent has been removed.
        return getUserInfo(info.profileGroupId);
    }

    @Override
    public synchronized Bundle getApplicationRestrictions(String packageName) {
        return getApplicationRestrictionsForUser(packageName, callingUserId());
    }

    @Override
    public synchronized Bundle getApplicationRestrictionsForUser(String packageName, int userId) {
        HashMap<String, Bundle> map = appRestrictions.get(userId);
        Bundle bundle = map == null ? null : map.get(packageName);
        // A user or package with nothing stored gets an empty bundle.
        return bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /**
     * A null or empty bundle clears the package's restrictions.
     */
    @Override
    public synchronized void setApplicationRestrictions(String packageName, Bundle bundle, int userId) {
        HashMap<String, Bundle> map = appRestrictions.get(userId);
        // Clearing leaves the user's per-package map in place, even when it becomes empty.
        if (bundle == null || bundle.isEmpty()) {
            if (map != null)
                map.remove(packageName);
            return;
        }
        if (map == null) {
            map = new HashMap<String, Bundle>();
            appRestrictions.put(userId, map);
        }
        // Stores a copy, so later changes to the caller's bundle are not seen.
        map.put(packageName, new Bundle(bundle));
    }

    /**
     * A null pin removes the calling user's challenge.
     */
    @Override
    public synchronized boolean setRestrictionsChallenge(String newPin) {
        // Always returns true. The pin belongs to the calling user, not to a user passed in.
        if (newPin == null)
            challenges.remove(callingUserId());
        else
            challenges.put(callingUserId(), newPin);
        return true;
    }

    /**
     * Removes the calling user's application restrictions and challenge.
     */
    @Override
    public synchronized void removeRestrictions() {
        int userId = callingUserId();
        // The calling user's own restriction bundle is left as it is.
        appRestrictions.remove(userId);
        challenges.remove(userId);
    }

    @Override
    public synchronized void setDefaultGuestRestrictions(Bundle bundle) {
        defaultGuestRestrictions = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    @Override
    public synchronized Bundle getDefaultGuestRestrictions() {
        return new Bundle(defaultGuestRestrictions);
    }

    @Override
    public synchronized long getUserCreationTime(int userId) {
        UserInfo info = users.get(userId);
        return info == null ? 0 : info.creationTime;
    }

    @Override
    public synchronized boolean isRestricted() {
        UserInfo info = users.get(callingUserId());
        return info != null && info.isRestricted();
    }

    @Override
    public synchronized void setSystemControlledUserRestriction(String key, boolean value, int userId) {
        // Does the same as setUserRestriction.
        setUserRestriction(key, value, userId);
    }

    @Override
    public synchronized int checkRestrictionsChallenge(String pin) {
        String stored = challenges.get(callingUserId());
        // No pin stored gives NOT_SET whatever pin is passed.
        if (stored == null)
            return PIN_VERIFICATION_FAILED_NOT_SET;
        // A null pin checked against a stored pin gives INCORRECT.
        return stored.equals(pin) ? PIN_VERIFICATION_SUCCESS : PIN_VERIFICATION_FAILED_INCORRECT;
    }

    @Override
    public synchronized boolean hasRestrictionsChallenge() {
        return challenges.containsKey(callingUserId());
    }

    @Override
    public synchronized boolean hasUserRestriction(String restrictionKey, int userId) {
        Bundle bundle = restrictions.get(userId);
        // A missing key reads as false, and so does an unknown user.
        return bundle != null && bundle.getBoolean(restrictionKey);
    }
}

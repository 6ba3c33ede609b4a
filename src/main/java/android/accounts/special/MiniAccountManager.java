/*
 * Holds account data in memory for the plugin process and answers account calls from it. Plain
 * getters and setters return or change values directly, while calls that take an
 * IAccountManagerResponse or an AccountManagerCallback answer through it. All account and
 * shared-account state lives in two maps on the single instance from getInstance; the maps are
 * keyed by user id and guarded by that instance's monitor. The response-taking methods read under
 * the lock and invoke the response only after releasing it, so the lock is not held during what
 * may be a cross-process call. Per-user maps and lists are created on first access and are never
 * removed.
 */
package android.accounts.special;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.special.UserHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The virtual account manager of a plugin process, on which AccountManagerHook replays the
 * account service calls. It keeps accounts with their passwords, user data and auth tokens, and
 * the shared accounts, per virtual user; calls without a user id act for UserHandle.myUserId().
 * No authenticator is registered with it, so the calls that need one (adding an account through
 * its authenticator, fetching a token not stored, confirming or updating credentials, editing
 * properties, checking features) answer ERROR_CODE_UNSUPPORTED_OPERATION.
 */
public class MiniAccountManager {
    /**
     * Created lazily by getInstance; because that static method is synchronized, concurrent first
     * calls get the same object.
     */
    private static MiniAccountManager instance;

    // user id -> account -> its data
    private final HashMap<Integer, LinkedHashMap<Account, Entry>> accounts = new HashMap<Integer, LinkedHashMap<Account, Entry>>();
    // user id -> shared accounts
    private final HashMap<Integer, ArrayList<Account>> sharedAccounts = new HashMap<Integer, ArrayList<Account>>();

    /**
     * All data kept for one account of one user. The Account object itself is the map key, so
     * renaming moves the Entry to a new key rather than changing a field.
     */
    private static final class Entry {
        String password;
        /**
         * Set only by renameAccount, to the name the account had before its latest rename; null
         * until the first rename.
         */
        String previousName;
        final HashMap<String, String> userData = new HashMap<String, String>();
        // auth token type -> token
        final HashMap<String, String> authTokens = new HashMap<String, String>();
        // "authTokenType:uid" granted by updateAppPermission
        final HashSet<String> grants = new HashSet<String>();
    }

    public static synchronized MiniAccountManager getInstance() {
        if (instance == null)
            instance = new MiniAccountManager();
        return instance;
    }

    private MiniAccountManager() {
    }

    /**
     * Creates and stores an empty map the first time a user id is seen, so callers never get null.
     * A lookup for an unknown user therefore leaves an empty map behind.
     */
    private LinkedHashMap<Account, Entry> accountsOf(int userId) {
        LinkedHashMap<Account, Entry> map = accounts.get(userId);
        if (map == null) {
            map = new LinkedHashMap<Account, Entry>();
            accounts.put(userId, map);
        }
        return map;
    }

    /**
     * Looks only in the calling user's accounts. A null account yields null, and so does an
     * account stored only under another user id.
     */
    private Entry entryOf(Account account) {
        return account == null ? null : accountsOf(UserHandle.myUserId()).get(account);
    }

    /**
     * A null type matches every account. The result is a new array in insertion order, where a
     * renamed account sits at the end, so callers can keep it after the lock is released.
     */
    private Account[] accountsByType(int userId, String type) {
        ArrayList<Account> list = new ArrayList<Account>();
        for (Account account : accountsOf(userId).keySet())
            if (type == null || type.equals(account.type))
                list.add(account);
        return list.toArray(new Account[list.size()]);
    }

    private ArrayList<Account> sharedOf(int userId) {
        ArrayList<Account> list = sharedAccounts.get(userId);
        if (list == null) {
            list = new ArrayList<Account>();
            sharedAccounts.put(userId, list);
        }
        return list;
    }

    /**
     * Puts the name and type under the AccountManager keys, which is the form of a result bundle
     * that identifies an account.
     */
    private static Bundle accountBundle(Account account) {
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        return bundle;
    }

    private static Bundle booleanBundle(boolean value) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, value);
        return bundle;
    }

    /**
     * Response-side failure for every call that would need an authenticator; the message names the
     * account type.
     */
    private static void noAuthenticator(IAccountManagerResponse response, String accountType) throws RemoteException {
        response.onError(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, "no authenticator for " + accountType);
    }

    /**
     * Answers ERROR_CODE_BAD_ARGUMENTS. The message includes the Account's toString, or "null"
     * when no account was given.
     */
    private static void noAccount(IAccountManagerResponse response, Account account) throws RemoteException {
        response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account not found: " + account);
    }

    /**
     * Tells callback, on handler when given, that the call needs an authenticator.
     */
    private static void noAuthenticator(final AccountManagerCallback callback, Handler handler, String accountType) {
        if (callback == null)
            return;
        final FailedFuture future = new FailedFuture("no authenticator for " + accountType);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                callback.run(future);
            }
        };
        // With a handler, the callback runs later on the handler's thread; without one, it runs
        // right here on the caller's thread before this method returns.
        if (handler != null)
            handler.post(run);
        else
            run.run();
    }

    /**
     * Future of a call that failed: getResult throws AuthenticatorException.
     */
    private static final class FailedFuture implements AccountManagerFuture<Bundle> {
        private final String message;

        FailedFuture(String message) {
            this.message = message;
        }

        /**
         * The future is already finished, so cancelling is refused and isDone answers true.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            throw new AuthenticatorException(message);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            // The timeout is ignored because the outcome is already known; this form throws
            // AuthenticatorException as well.
            return getResult();
        }
    }

    /**
     * The package arguments do not filter anything. The result is every account of accountType for
     * the calling user, or all of that user's accounts when accountType is null.
     */
    public synchronized Account[] getAccounts(String accountType, String opPackageName) {
        return accountsByType(UserHandle.myUserId(), accountType);
    }

    public synchronized Account[] getAccountsByTypeForPackage(String accountType, String packageName, String opPackageName) {
        return accountsByType(UserHandle.myUserId(), accountType);
    }

    /**
     * Unlike getAccounts, this reads the given user's accounts rather than those of
     * UserHandle.myUserId().
     */
    public synchronized Account[] getAccountsAsUser(String accountType, int userId, String opPackageName) {
        return accountsByType(userId, accountType);
    }

    /**
     * Accounts are only ever checked for an empty feature list, which every account has.
     */
    public void getAccountsByFeatures(IAccountManagerResponse response, String accountType, String[] features,
            String opPackageName) throws RemoteException {
        // A non-empty features list is refused because checking a feature needs an authenticator.
        // A null or empty list returns the same accounts as getAccounts, under KEY_ACCOUNTS.
        if (features != null && features.length > 0) {
            noAuthenticator(response, accountType);
            return;
        }
        Bundle bundle = new Bundle();
        synchronized (this) {
            bundle.putParcelableArray(AccountManager.KEY_ACCOUNTS, accountsByType(UserHandle.myUserId(), accountType));
        }
        response.onResult(bundle);
    }

    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features,
            String opPackageName) throws RemoteException {
        boolean exists;
        synchronized (this) {
            exists = entryOf(account) != null;
        }
        // The account is checked first, so an unknown account gets BAD_ARGUMENTS even when
        // features are also asked for. A known account with no features asked answers true.
        if (!exists)
            noAccount(response, account);
        else if (features != null && features.length > 0)
            noAuthenticator(response, account.type);
        else
            response.onResult(booleanBundle(true));
    }

    /**
     * Returns false when the account is null or already exists. The string values of extras
     * become the account's user data.
     */
    public synchronized boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        if (account == null)
            return false;
        LinkedHashMap<Account, Entry> map = accountsOf(UserHandle.myUserId());
        if (map.containsKey(account))
            return false;
        Entry entry = new Entry();
        entry.password = password;
        if (extras != null)
            for (String key : extras.keySet()) {
                // Bundle.getString returns null for values that are not strings, so those values
                // are dropped: extras {"a": "x", "n": 5} store only a=x.
                String value = extras.getString(key);
                if (value != null)
                    entry.userData.put(key, value);
            }
        map.put(account, entry);
        return true;
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        noAuthenticator(response, accountType);
    }

    public synchronized boolean removeAccountExplicitly(Account account) {
        // True only when an entry was actually removed; a null or unknown account gives false.
        return account != null && accountsOf(UserHandle.myUserId()).remove(account) != null;
    }

    public void removeAccount(IAccountManagerResponse response, Account account, boolean expectActivityLaunch)
            throws RemoteException {
        // Removes the account at once, ignoring expectActivityLaunch, and reports under
        // KEY_BOOLEAN_RESULT whether anything was removed.
        response.onResult(booleanBundle(removeAccountExplicitly(account)));
    }

    public synchronized String getPassword(Account account) {
        Entry entry = entryOf(account);
        return entry == null ? null : entry.password;
    }

    /**
     * Ignored for an unknown account. Unlike clearPassword, this keeps the stored tokens.
     */
    public synchronized void setPassword(Account account, String password) {
        Entry entry = entryOf(account);
        if (entry != null)
            entry.password = password;
    }

    /**
     * Clears the password and, as a password change does, the stored auth tokens.
     */
    public synchronized void clearPassword(Account account) {
        Entry entry = entryOf(account);
        if (entry != null) {
            entry.password = null;
            entry.authTokens.clear();
        }
    }

    public synchronized String getUserData(Account account, String key) {
        Entry entry = entryOf(account);
        return entry == null ? null : entry.userData.get(key);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setUserData(Account account, String key, String value) {
        Entry entry = entryOf(account);
        if (entry == null)
            return;
        if (value == null)
            entry.userData.remove(key);
        else
            entry.userData.put(key, value);
    }

    public synchronized String peekAuthToken(Account account, String authTokenType) {
        Entry entry = entryOf(account);
        return entry == null ? null : entry.authTokens.get(authTokenType);
    }

    public synchronized void setAuthToken(Account account, String authTokenType, String authToken) {
        Entry entry = entryOf(account);
        if (entry == null)
            return;
        // A null token deletes the stored one, so later peekAuthToken and getAuthToken calls find
        // nothing for that type.
        if (authToken == null)
            entry.authTokens.remove(authTokenType);
        else
            entry.authTokens.put(authTokenType, authToken);
    }

    /**
     * Removes authToken from every account of accountType.
     */
    public synchronized void invalidateAuthToken(String accountType, String authToken) {
        if (authToken == null)
            return;
        // Only the calling user's accounts whose type equals accountType are scanned. One token
        // value may be stored under several types and accounts, and every matching copy is
        // removed.
        for (Map.Entry<Account, Entry> item : accountsOf(UserHandle.myUserId()).entrySet()) {
            if (!item.getKey().type.equals(accountType))
                continue;
            // Removing through the iterator of values() deletes the map entry without causing a
            // ConcurrentModificationException.
            Iterator<String> tokens = item.getValue().authTokens.values().iterator();
            while (tokens.hasNext())
                if (authToken.equals(tokens.next()))
                    tokens.remove();
        }
    }

    /**
     * Answers with the stored token of authTokenType; without one, only an authenticator could
     * make it.
     */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType,
            boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) throws RemoteException {
        Entry entry;
        String token;
        synchronized (this) {
            entry = entryOf(account);
            token = entry == null ? null : entry.authTokens.get(authTokenType);
        }
        // Order of checks: an unknown account gives BAD_ARGUMENTS; a known account without a
        // stored token of that type gives UNSUPPORTED_OPERATION; otherwise the bundle holds the
        // name, the type and KEY_AUTHTOKEN.
        if (entry == null) {
            noAccount(response, account);
        } else if (token == null) {
            noAuthenticator(response, account.type);
        } else {
            Bundle bundle = accountBundle(account);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            response.onResult(bundle);
        }
    }

    public void getAuthTokenLabel(IAccountManagerResponse response, String accountType, String authTokenType)
            throws RemoteException {
        noAuthenticator(response, accountType);
    }

    public synchronized void updateAppPermission(Account account, String authTokenType, int uid, boolean value) {
        Entry entry = entryOf(account);
        if (entry == null)
            return;
        // Grants are kept as one string per type and uid, so granting twice, or revoking a grant
        // that is absent, changes nothing.
        if (value)
            entry.grants.add(authTokenType + ":" + uid);
        else
            entry.grants.remove(authTokenType + ":" + uid);
    }

    /**
     * No authenticator is registered with the virtual account manager.
     */
    public AuthenticatorDescription[] getAuthenticatorTypes(int userId) {
        // Returns a new empty array on each call, never null.
        return new AuthenticatorDescription[0];
    }

    public void editProperties(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch)
            throws RemoteException {
        noAuthenticator(response, accountType);
    }

    public void confirmCredentials(IAccountManagerResponse response, Account account, Bundle options,
            boolean expectActivityLaunch) throws RemoteException {
        boolean exists;
        synchronized (this) {
            exists = entryOf(account) != null;
        }
        // Even an existing account cannot be confirmed without an authenticator; the check only
        // decides which error is sent.
        if (exists)
            noAuthenticator(response, account.type);
        else
            noAccount(response, account);
    }

    public void confirmCredentials(Account account, Bundle options, Activity activity,
            AccountManagerCallback callback, Handler handler) {
        // Callback form of confirmCredentials. It fails through FailedFuture without checking
        // whether the account exists, and a null callback receives nothing.
        noAuthenticator(callback, handler, account.type);
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType,
            boolean expectActivityLaunch, Bundle options) throws RemoteException {
        // Fails for every account, known or not, since only an authenticator could update
        // credentials.
        noAuthenticator(response, account.type);
    }

    public void updateCredentials(Account account, String authTokenType, Bundle options, Activity activity,
            AccountManagerCallback callback, Handler handler) {
        noAuthenticator(callback, handler, account.type);
    }

    /**
     * True when the account exists.
     */
    public synchronized boolean accountAuthenticated(Account account) {
        return entryOf(account) != null;
    }

    /**
     * Moves the account's data to the new name and records the old name as its previous one.
     */
    public void renameAccount(IAccountManagerResponse response, Account account, String newName)
            throws RemoteException {
        Account renamed = null;
        boolean exists;
        synchronized (this) {
            LinkedHashMap<Account, Entry> map = accountsOf(UserHandle.myUserId());
            exists = account != null && map.containsKey(account);
            // Account equality covers name and type. Renaming to the current name, or to a name
            // another account of that type already has, therefore finds the key and leaves renamed
            // null.
            if (exists && !map.containsKey(new Account(newName, account.type))) {
                renamed = new Account(newName, account.type);
                // Removing and then putting moves the entry to the end of the insertion order:
                // with accounts A, B and C, renaming A to D lists B, C, D. A second rename
                // overwrites previousName with the newer old name.
                Entry entry = map.remove(account);
                entry.previousName = account.name;
                map.put(renamed, entry);
            }
        }
        // Results are sent outside the lock. renamed stays null exactly when the account exists
        // but the new name is taken.
        if (!exists)
            noAccount(response, account);
        else if (renamed == null)
            response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account exists: " + newName);
        else
            response.onResult(accountBundle(renamed));
    }

    public synchronized String getPreviousName(Account account) {
        Entry entry = entryOf(account);
        return entry == null ? null : entry.previousName;
    }

    /**
     * An account already shared is replaced.
     */
    public synchronized boolean addSharedAccountAsUser(Account account, int userId) {
        if (account == null)
            return false;
        ArrayList<Account> list = sharedOf(userId);
        // Removing first keeps at most one copy and moves the account to the end: shared [A, B]
        // plus A becomes [B, A].
        list.remove(account);
        list.add(account);
        return true;
    }

    public synchronized Account[] getSharedAccountsAsUser(int userId) {
        ArrayList<Account> list = sharedOf(userId);
        return list.toArray(new Account[list.size()]);
    }

    public synchronized boolean removeSharedAccountAsUser(Account account, int userId) {
        // Returns false when that user does not share the account.
        return sharedOf(userId).remove(account);
    }

    public synchronized boolean renameSharedAccountAsUser(Account account, String newName, int userId) {
        ArrayList<Account> list = sharedOf(userId);
        int index = list.indexOf(account);
        if (index < 0)
            return false;
        // The new account replaces the old one at the same index, so the list keeps its order; the
        // type is taken from the old account.
        list.set(index, new Account(newName, account.type));
        return true;
    }
}

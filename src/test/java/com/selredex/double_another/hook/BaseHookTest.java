package com.selredex.double_another.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManager;
import android.accounts.IAccountManagerResponse;
import android.accounts.special.MiniAccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IUserManager;
import android.os.RemoteException;
import android.os.special.MiniUserManager;

import com.selredex.double_another.CoreService;
import com.selredex.double_another.R;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.double_another.plugin.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;

import mirror.android.os.ServiceManager;

/**
 * The user and account manager hooks that BaseHook.installAll puts in place when DockerProcess.init
 * starts a plugin process. Robolectric's UserManager and AccountManager are shadows that never call
 * their IUserManager/IAccountManager, so the tests call the interface of the hooked binder in the
 * ServiceManager cache, which the framework would reach on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseHookTest {
    private static final String PLUGIN = "com.example.mail";

    private Application app;

    /** An account service callback that keeps what it was told. */
    static final class Response extends IAccountManagerResponse.Stub {
        Bundle result;
        int errorCode;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
        }
    }

    @Before
    public void startPluginProcess() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(CoreService.class).create();
        // a fresh plugin process has no virtual managers yet
        ReflectionHelpers.setStaticField(MiniUserManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MiniAccountManager.class, "instance", null);
        DockerProcess client = DockerProcess.create(3);
        PluginProcessManager.sClient = client;
        client.init(app, 0, PLUGIN, PLUGIN);
    }

    private static IBinder hookedBinder(String service) {
        return (IBinder) ((Map) ServiceManager.sCache.get()).get(service);
    }

    /** User calls answered by MiniUserManager from the core process's UserManagerService. */
    @Test
    public void userCallsAreAnsweredByTheVirtualUsers() throws Exception {
        IUserManager users = IUserManager.Stub.asInterface(hookedBinder(Context.USER_SERVICE));
        // the virtual users live in the core process; a second one is made there
        android.os.special.IUserManager core = android.os.special.IUserManager.Stub.asInterface(
                PluginManager.getInstance().getUserManager());
        int work = core.createUser("Work", 0).id;

        assertEquals(app.getString(R.string.owner_name), users.getUserInfo(0).name);
        assertEquals("Work", users.getUserInfo(work).name);
        users.setUserName(work, "Office");
        assertEquals("Office", core.getUserInfo(work).name);
        assertEquals(work, users.getUserHandle(users.getUserSerialNumber(work)));

        // a user that does not exist, and the owner, who cannot be removed
        assertNull(users.getUserInfo(7));
        assertEquals(-1, users.getUserSerialNumber(7));
        assertFalse(users.removeUser(0));
        assertTrue(users.removeUser(work));
        assertNull(core.getUserInfo(work));

        // the core process's user manager fails: a call answers its failure value
        MiniUserManager mini = ReflectionHelpers.callConstructor(MiniUserManager.class);
        ReflectionHelpers.setField(mini, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{android.os.special.IUserManager.class}, (proxy, method, args) -> {
                    throw new RemoteException();
                }));
        assertFalse(mini.canAddMoreUsers());
        assertFalse(mini.setRestrictionsChallenge("1234"));
    }

    /** Two accounts with password, user data and auth token kept by MiniAccountManager. */
    @Test
    public void accountCallsAreAnsweredByTheVirtualAccounts() throws Exception {
        IAccountManager accounts = IAccountManager.Stub.asInterface(hookedBinder(Context.ACCOUNT_SERVICE));
        Account mail = new Account("ann@mail.example", "com.example.mail");
        Account chat = new Account("ann", "com.example.chat");
        Bundle extras = new Bundle();
        extras.putString("server", "imap.mail.example");

        // SDK 35 passes a fourth argument (the calling package) that the handle does not name
        assertTrue(accounts.addAccountExplicitly(mail, "secret", extras, PLUGIN));
        assertTrue(accounts.addAccountExplicitly(chat, "hunter2", null, PLUGIN));
        assertFalse(accounts.addAccountExplicitly(mail, "other", null, PLUGIN));
        assertArrayEquals(new Account[]{mail, chat}, accounts.getAccountsAsUser(null, 0, PLUGIN));
        assertArrayEquals(new Account[]{chat}, accounts.getAccountsAsUser("com.example.chat", 0, PLUGIN));
        assertEquals(0, accounts.getAccountsAsUser(null, 1, PLUGIN).length);

        assertEquals("secret", accounts.getPassword(mail));
        accounts.setPassword(chat, "changed");
        assertEquals("changed", accounts.getPassword(chat));
        assertEquals("imap.mail.example", accounts.getUserData(mail, "server"));
        accounts.setUserData(chat, "nick", "annie");
        assertEquals("annie", accounts.getUserData(chat, "nick"));
        assertNull(accounts.getUserData(chat, "server"));

        accounts.setAuthToken(mail, "oauth", "token-1");
        assertEquals("token-1", accounts.peekAuthToken(mail, "oauth"));
        Response response = new Response();
        accounts.getAuthToken(response, mail, "oauth", false, false, new Bundle());
        assertEquals("token-1", response.result.getString(AccountManager.KEY_AUTHTOKEN));
        accounts.invalidateAuthToken("com.example.mail", "token-1");
        assertNull(accounts.peekAuthToken(mail, "oauth"));

        // an account that was never added
        Account missing = new Account("nobody", "com.example.mail");
        assertNull(accounts.getPassword(missing));
        Response error = new Response();
        accounts.getAuthToken(error, missing, "oauth", false, false, new Bundle());
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, error.errorCode);
        assertNull(error.result);

        // credentials are updated and confirmed only by an authenticator, and the virtual accounts have none
        Response update = new Response();
        accounts.updateCredentials(update, mail, "oauth", false, null);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, update.errorCode);
        Response confirm = new Response();
        accounts.confirmCredentialsAsUser(confirm, mail, null, false, 0);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, confirm.errorCode);
    }
}

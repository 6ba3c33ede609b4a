/*
 * Reroutes account-manager calls from hooked code to MiniAccountManager. registerHandlers fills
 * the inherited handlers table, keyed by method name, with one MethodHookHandle subclass per call.
 * In each handler, beforeInvoke logs and defers to its base class. afterInvoke then repeats the
 * call on MiniAccountManager.getInstance() through ReflectInvoker, giving a fixed list of
 * parameter types. Calls that take a response object have argument 0 wrapped in ResponseCallback,
 * and calls with a return value pass it on through setResult. For some names, ArgumentAdjuster
 * first writes in a virtual uid (API 18+) or reshapes the array (API 22 and below).
 */
package com.selredex.double_another.hook.handle;

import android.accounts.Account;
import android.accounts.special.IAccountManagerResponse;
import android.accounts.special.MiniAccountManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.special.UserHandle;

import com.selredex.double_another.reflect.ReflectInvoker;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.hook.BaseHook;
import com.selredex.double_another.plugin.PluginManager;
import com.selredex.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Gets the handlers table and the context field from BaseHook. Its own work is filling that table
 * in registerHandlers; the nested classes hold all the per-method logic.
 */
public class AccountManagerHook extends BaseHook {

    /**
     * Static, so every AccountManagerHook created in the process shares this one map. As a raw
     * HashMap it accepts keys and values of any type.
     */
    private static HashMap cache = new HashMap();

    /**
     * The env context goes straight to BaseHook unchanged. Nothing else is set up here, so each
     * handler built later gets whatever context the base class keeps.
     */
    public AccountManagerHook(Context env) {
        super(env);
    }

    /**
     * Names not in this table, such as getAccountsForPackage or removeAccountAsUser, get no
     * handler from this method, even though ArgumentAdjuster has branches for them.
     */
    @Override
    protected void registerHandlers() {
        // Each key must equal the hooked method's name exactly. Every method gets its own handler
        // instance, all built from the same context.
        handlers.put("getAccountsAsUser", new GetAccountsAsUserHandle(context));
        // getAccounts, getAccountsByTypeForPackage and getAccountsAsUser all pass through
        // ArgumentAdjuster, so on API 22 and below their argument arrays gain a trailing null
        // before they are forwarded.
        handlers.put("getAccounts", new GetAccountsHandle(context));
        handlers.put("getAccountsByTypeForPackage", new GetAccountsByTypeForPackageHandle(context));
        // addAccount wraps argument 0 in a ResponseCallback before forwarding.
        // addAccountExplicitly forwards its three arguments untouched. Both hand
        // MiniAccountManager's return value to setResult.
        handlers.put("addAccount", new AddAccountHandle(context));
        handlers.put("addAccountExplicitly", new AddAccountExplicitlyHandle(context));
        handlers.put("clearPassword", new ClearPasswordHandle(context));
        handlers.put("confirmCredentials", new ConfirmCredentialsHandle(context));
        // confirmCredentialsAsUser is served by MiniAccountManager's confirmCredentials once its
        // last argument is dropped, so two hooked names reach one target method.
        handlers.put("confirmCredentialsAsUser", new ConfirmCredentialsAsUserHandle(context));
        handlers.put("editProperties", new EditPropertiesHandle(context));
        // getAuthToken, getAuthTokenLabel, editProperties and updateCredentials each swap argument
        // 0 for a ResponseCallback in place and ignore the forwarded call's return value.
        handlers.put("getAuthToken", new GetAuthTokenHandle(context));
        handlers.put("getAuthenticatorTypes", new GetAuthenticatorTypesHandle(context));
        handlers.put("getPassword", new GetPasswordHandle(context));
        handlers.put("getPreviousName", new GetPreviousNameHandle(context));
        // The plain getters here (getPassword, getUserData, peekAuthToken) forward arguments
        // unchanged and make MiniAccountManager's return value the call's result.
        handlers.put("getUserData", new GetUserDataHandle(context));
        handlers.put("hasFeatures", new HasFeaturesHandle(context));
        handlers.put("invalidateAuthToken", new InvalidateAuthTokenHandle(context));
        handlers.put("peekAuthToken", new PeekAuthTokenHandle(context));
        // removeAccount goes through ArgumentAdjuster, which on API 21 and below inserts a false
        // flag at index 2. removeAccountExplicitly forwards its single Account unchanged.
        handlers.put("removeAccount", new RemoveAccountHandle(context));
        handlers.put("removeAccountExplicitly", new RemoveAccountExplicitlyHandle(context));
        handlers.put("setAuthToken", new SetAuthTokenHandle(context));
        handlers.put("setPassword", new SetPasswordHandle(context));
        handlers.put("setUserData", new SetUserDataHandle(context));
        handlers.put("updateCredentials", new UpdateCredentialsHandle(context));
        // On API 18 and above, updateAppPermission has the virtual uid written into index 2 before
        // it is forwarded.
        handlers.put("updateAppPermission", new UpdateAppPermissionHandle(context));
        handlers.put("getAuthTokenLabel", new GetAuthTokenLabelHandle(context));
        handlers.put("accountAuthenticated", new AccountAuthenticatedHandle(context));
        // addSharedAccountAsUser and removeSharedAccountAsUser both forward an (Account, int)
        // pair, and getSharedAccountsAsUser forwards a lone int. None of the four shared-account
        // handlers wraps a response object.
        handlers.put("addSharedAccountAsUser", new AddSharedAccountAsUserHandle(context));
        handlers.put("getSharedAccountsAsUser", new GetSharedAccountsAsUserHandle(context));
        handlers.put("removeSharedAccountAsUser", new RemoveSharedAccountAsUserHandle(context));
        handlers.put("renameAccount", new RenameAccountHandle(context));
        handlers.put("renameSharedAccountAsUser", new RenameSharedAccountAsUserHandle(context));
        // Like hasFeatures and removeAccount, getAccountsByFeatures passes through
        // ArgumentAdjuster and then has argument 0 wrapped. It never calls setResult, so its
        // answer reaches the caller only through the callback.
        handlers.put("getAccountsByFeatures", new GetAccountsByFeaturesHandle(context));
    }

    /**
     * Forwards account manager responses to the wrapped response object by reflection.
     */
    private static class ResponseCallback extends IAccountManagerResponse.Stub {

        /**
         * The caller's original response object. It is held as Object and reached only by
         * reflection, so its class is not checked. A missing onResult or onError shows up only as
         * a NoSuchMethodException when a callback fires.
         */
        private Object target;

        /**
         * Receives the element that handlers take from argument 0 of the hooked call, after any
         * argument adjustment.
         */
        public ResponseCallback(Object response) {
            this.target = response;
        }

        /**
         * Passes a successful result on to the wrapped response.
         * @param bundle the result
         */
        @Override
        public void onResult(Bundle bundle) {
            // Reflection failures are printed and swallowed, so nothing is thrown back to whoever
            // delivered the result, and the wrapped response just gets no onResult.
            try {
                ReflectInvoker.invoke(target, "onResult", bundle);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps an exception thrown by the target's own
                // onResult, so failures inside the caller's response are also only printed.
                e.printStackTrace();
            }
        }

        /**
         * Passes an error on to the wrapped response.
         * @param code the error code indicating the type of failure
         * @param error the message describing the error in more detail
         */
        @Override
        public void onError(int code, String error) {
            // Same pattern as onResult. code and error are passed through unchanged, and any
            // reflection failure is printed instead of reported back.
            try {
                ReflectInvoker.invoke(target, "onError", code, error);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapts hooked call arguments to the signatures expected on older platform versions.
     */
    public static class ArgumentAdjuster {
        /**
         * Runs replaceVirtualUids first at every API level. Only on API 22 and below does it
         * return a reshaped array, and only for a fixed set of names, matched ignoring case.
         * Otherwise the caller's own array comes back, with uids possibly rewritten in place.
         */
        public static Object[] adjustArgs(Method method, Object[] args) {
            // replaceVirtualUids writes into args and returns that same array. So the caller's
            // array is already changed even when a fresh array is returned further down.
            Object[] result = replaceVirtualUids(method, args);
            // There are two level branches. API 22 pads only the six listed names. API 21 and
            // below pads the same six and also reshapes removeAccountAsUser, removeAccount and
            // getAuthenticatorTypes.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (method.getName().equalsIgnoreCase("getAccounts")
                        || method.getName().equalsIgnoreCase("getAccountsForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsByTypeForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsAsUser")
                        || method.getName().equalsIgnoreCase("hasFeatures")
                        || method.getName().equalsIgnoreCase("getAccountsByFeatures")) {
                    // Copies every element and leaves one extra slot at the end. For example, a
                    // two-element array [x0, x1] becomes [x0, x1, null].
                    Object[] new_args = new Object[result.length + 1];
                    for (int i = 0; i < result.length; i++) {
                        new_args[i] = result[i];
                    }
                    // New array slots already start as null, so this only makes the padding
                    // explicit.
                    new_args[new_args.length-1] = null;
                    return new_args;
                } else if (method.getName().equalsIgnoreCase("getAccountsForPackage")) {
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {//5.0
                // Same six names and the same one-slot null padding as the API 22 branch.
                if (method.getName().equalsIgnoreCase("getAccounts")
                        || method.getName().equalsIgnoreCase("getAccountsForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsByTypeForPackage")
                        || method.getName().equalsIgnoreCase("getAccountsAsUser")
                        || method.getName().equalsIgnoreCase("hasFeatures")
                        || method.getName().equalsIgnoreCase("getAccountsByFeatures")) {
                    Object[] new_args = new Object[result.length + 1];
                    for (int i = 0; i < result.length; i++) {
                        new_args[i] = result[i];
                    }
                    new_args[new_args.length-1] = null;
                    return new_args;
                } else if (method.getName().equalsIgnoreCase("removeAccountAsUser")) {
                    // Needs at least three elements. Slots 0 and 1 are kept, false goes in at
                    // index 2, and the old index 2 moves to index 3, so [x0, x1, x2] becomes [x0,
                    // x1, false, x2]. Input elements past index 2 are not copied, and their slots
                    // stay null.
                    Object[] new_args = new Object[result.length + 1];
                    new_args[0] = result[0];
                    new_args[1] = result[1];
                    new_args[2] = false;
                    new_args[3] = result[2];
                    return new_args;
                } else if (method.getName().equalsIgnoreCase("removeAccount")) {
                    // Keeps slots 0 and 1 and puts false at index 2. A two-element input becomes
                    // [x0, x1, false], matching the (response, Account, boolean) types
                    // RemoveAccountHandle passes. Any input element at index 2 or beyond is not
                    // copied.
                    Object[] new_args = new Object[result.length + 1];
                    new_args[0] = result[0];
                    new_args[1] = result[1];
                    new_args[2] = false;
                    return new_args;
                } else if(method.getName().equalsIgnoreCase("getAuthenticatorTypes")) {
                    // Only slot 0 is filled, with the current user id. No input element is copied
                    // and the other slots stay null. An empty input gives a one-element array,
                    // which fits the single int type GetAuthenticatorTypesHandle passes.
                    Object[] new_args = new Object[result.length + 1];
                    new_args[0] = UserHandle.myUserId();
                    return new_args;
                }
            }
            return result;
        }

        /**
         * Only on API 18 and above, writes PluginManager's virtual uid for DockerProcess.PID over
         * one fixed index: 1 for getAccountsForPackage, 2 for updateAppPermission. Other names and
         * older levels leave args untouched. An array too short for that index throws
         * ArrayIndexOutOfBoundsException.
         */
        private static Object[] replaceVirtualUids(Method method, Object[] args) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (method.getName().equalsIgnoreCase("getAccountsForPackage")) {
                    args[1] = PluginManager.getInstance().getVirtualUid(null, DockerProcess.PID);
                } else if (method.getName().equalsIgnoreCase("updateAppPermission")) {
                    args[2] = PluginManager.getInstance().getVirtualUid(null, DockerProcess.PID);
                }
            }
            // Always the same array it was given, never a copy.
            return args;
        }
    }

    /**
     * Forwards getAccountsByFeatures with a four-parameter list: response, String, String[],
     * String.
     */
    private static class GetAccountsByFeaturesHandle extends MethodHookHandle {
        public GetAccountsByFeaturesHandle(Context env) {
            super(env);
        }
        /**
         * Every beforeInvoke in this file has this shape: log the method name, run the base
         * behaviour, then return true, whatever the base call returned.
         */
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 22 and below this array has one more element than args, the last being null.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            // Wrapping comes after adjustment because adjustArgs may return a new array. Writing
            // into new_args puts the wrapper in the array that is actually forwarded.
            new_args[0] = new ResponseCallback(new_args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,String.class,String[].class, String.class};
            // The return value is discarded, so the lookup's outcome reaches the caller only
            // through ResponseCallback.
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getAccountsByFeatures", types, new_args);
            // The base class gets new_args, with the wrapper and any padding, not the caller's
            // original args.
            super.afterInvoke(who, method, new_args, result);
        }
    }

    /**
     * Forwards args untouched as (Account, String, int). There is no response object to wrap and
     * no result is set.
     */
    private static class RenameSharedAccountAsUserHandle extends MethodHookHandle {
        public RenameSharedAccountAsUserHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class,String.class,int.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "renameSharedAccountAsUser", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards renameAccount as (response, Account, String), with the outcome delivered through
     * the callback.
     */
    private static class RenameAccountHandle extends MethodHookHandle {
        public RenameAccountHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Replaces args[0] in place, so the caller's own array holds the ResponseCallback from
            // here on, and super.afterInvoke sees it too.
            args[0] = new ResponseCallback(args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,android.accounts.Account.class,String.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "renameAccount", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Looks up an account's previous name with a single Account argument.
     */
    private static class GetPreviousNameHandle extends MethodHookHandle {
        public GetPreviousNameHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // The log text has an extra prefix compared with the others, but the tag is the same,
            // so filtering on the tag still catches it.
            Log.i("IAccountManagerHookHandle", "method   method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class};
            Object previousName = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getPreviousName", types, args);
            // The looked-up name becomes the call's result, and the same value, not the original
            // result, goes to the base class.
            setResult(previousName);
            super.afterInvoke(who, method, args, previousName);
        }
    }

    /**
     * Forwards args as (Account, int) and ignores the return value, so the hooked call's result is
     * left to the base class.
     */
    private static class RemoveSharedAccountAsUserHandle extends MethodHookHandle {
        public RemoveSharedAccountAsUserHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class, int.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "removeSharedAccountAsUser", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Takes one int argument and produces the call's result from MiniAccountManager.
     */
    private static class GetSharedAccountsAsUserHandle extends MethodHookHandle {
        public GetSharedAccountsAsUserHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{int.class};
            // The shared accounts from MiniAccountManager become the call's result.
            Object sharedAccounts = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getSharedAccountsAsUser", types, args);
            setResult(sharedAccounts);
            // The base class receives sharedAccounts in place of the original result.
            super.afterInvoke(who, method, args, sharedAccounts);
        }
    }

    /**
     * Same (Account, int) shape as removal of a shared account, and likewise sets no result.
     */
    private static class AddSharedAccountAsUserHandle extends MethodHookHandle {
        public AddSharedAccountAsUserHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class, int.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "addSharedAccountAsUser", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards a single Account and reports MiniAccountManager's answer as the result.
     */
    private static class AccountAuthenticatedHandle extends MethodHookHandle {
        public AccountAuthenticatedHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class};
            Object authenticated = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "accountAuthenticated", types, args);
            // Whatever MiniAccountManager returns, including null, replaces the hooked call's
            // result.
            setResult(authenticated);
            super.afterInvoke(who, method, args, authenticated);
        }
    }

    /**
     * Forwards getAuthTokenLabel as (response, String, String); the label comes back only through
     * the callback.
     */
    private static class GetAuthTokenLabelHandle extends MethodHookHandle {
        public GetAuthTokenLabelHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new ResponseCallback(args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,String.class,String.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getAuthTokenLabel", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards updateAppPermission as (Account, String, int, boolean), with the int slot rewritten
     * first.
     */
    private static class UpdateAppPermissionHandle extends MethodHookHandle {
        public UpdateAppPermissionHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 18 and above, index 2 becomes the virtual uid, which replaceVirtualUids
            // writes through adjustArgs.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            // updateAppPermission matches no reshaping branch, so new_args is always the caller's
            // args array, changed only at index 2 on API 18 and above.
            Class[] types = new Class[]{Account.class, String.class, int.class, boolean.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "updateAppPermission", types, new_args);
            super.afterInvoke(who, method, new_args, result);
        }
    }

    /**
     * Forwards updateCredentials with five parameters: response, Account, String, boolean, Bundle.
     */
    private static class UpdateCredentialsHandle extends MethodHookHandle {
        public UpdateCredentialsHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // In-place wrap: the caller's args array keeps the ResponseCallback after this method
            // returns.
            args[0] = new ResponseCallback(args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,android.accounts.Account.class,String.class,boolean.class,android.os.Bundle.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "updateCredentials", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards setUserData as (Account, String, String) and leaves the result untouched.
     */
    private static class SetUserDataHandle extends MethodHookHandle {
        public SetUserDataHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class,String.class,String.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "setUserData", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards setPassword as (Account, String). The return value is discarded.
     */
    private static class SetPasswordHandle extends MethodHookHandle {
        public SetPasswordHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class,String.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "setPassword", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards setAuthToken as (Account, String, String) with no result replacement.
     */
    private static class SetAuthTokenHandle extends MethodHookHandle {
        public SetAuthTokenHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class,String.class,String.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "setAuthToken", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Removes an account by its Account alone and returns MiniAccountManager's answer.
     */
    private static class RemoveAccountExplicitlyHandle extends MethodHookHandle {
        public RemoveAccountExplicitlyHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class};
            Object _result = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "removeAccountExplicitly", types, args);
            // The forwarded call's return value becomes the hooked call's result.
            setResult(_result);
            super.afterInvoke(who, method, args, _result);
        }
    }

    /**
     * Forwards removeAccount as (response, Account, boolean), after adjustment supplies the
     * boolean on older levels.
     */
    private static class RemoveAccountHandle extends MethodHookHandle {
        public RemoveAccountHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 21 and below, false is placed at index 2 here. On later levels args is
            // forwarded as it came.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            new_args[0] = new ResponseCallback(new_args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,android.accounts.Account.class,boolean.class};
            Object _result = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "removeAccount", types, new_args);
            // Like AddAccountHandle, this both wraps a response and stores the forwarded call's
            // return value with setResult.
            setResult(_result);
            super.afterInvoke(who, method, new_args, _result);
        }
    }

    /**
     * Forwards peekAuthToken as (Account, String) and returns the stored token value.
     */
    private static class PeekAuthTokenHandle extends MethodHookHandle {
        public PeekAuthTokenHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class,String.class};
            Object _result = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "peekAuthToken", types, args);
            setResult(_result);
            super.afterInvoke(who, method, args, _result);
        }
    }

    /**
     * Forwards two Strings with no Account and sets no result.
     */
    private static class InvalidateAuthTokenHandle extends MethodHookHandle {
        public InvalidateAuthTokenHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{String.class,String.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "invalidateAuthToken", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards hasFeatures as (response, Account, String[], String); the answer arrives via the
     * callback.
     */
    private static class HasFeaturesHandle extends MethodHookHandle {
        public HasFeaturesHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 22 and below this array gains a trailing null before argument 0 is wrapped.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            new_args[0] = new ResponseCallback(new_args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,android.accounts.Account.class,String[].class,String.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "hasFeatures", types, new_args);
            super.afterInvoke(who, method, new_args, result);
        }
    }

    /**
     * Returns MiniAccountManager's authenticator types for the user id in the single int argument.
     */
    private static class GetAuthenticatorTypesHandle extends MethodHookHandle {
        public GetAuthenticatorTypesHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 21 and below new_args is a fresh array whose slot 0 is the current user id,
            // whatever args held. On later levels it is args itself.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            Class[] types = new Class[]{int.class};
            Object authenticatorTypes = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getAuthenticatorTypes", types, new_args);
            setResult(authenticatorTypes);
            super.afterInvoke(who, method, new_args, authenticatorTypes);
        }
    }

    /**
     * Forwards getAuthToken with six parameters: response, Account, String, two booleans, Bundle.
     */
    private static class GetAuthTokenHandle extends MethodHookHandle {
        public GetAuthTokenHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new ResponseCallback(args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,android.accounts.Account.class,String.class,boolean.class,boolean.class,android.os.Bundle.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getAuthToken", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Returns the accounts MiniAccountManager lists for the two String arguments.
     */
    private static class GetAccountsHandle extends MethodHookHandle {
        public GetAccountsHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 22 and below new_args has a trailing null beyond the original arguments.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            Class[] types = new Class[]{String.class,String.class};
            Object accounts = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getAccounts", types, new_args);
            setResult(accounts);
            super.afterInvoke(who, method, new_args, accounts);
        }
    }

    /**
     * Forwards editProperties as (response, String, boolean); the outcome arrives via the
     * callback.
     */
    private static class EditPropertiesHandle extends MethodHookHandle {
        public EditPropertiesHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new ResponseCallback(args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,String.class,boolean.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "editProperties", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Serves confirmCredentialsAsUser through MiniAccountManager's confirmCredentials, with the
     * same four types as ConfirmCredentialsHandle.
     */
    private static class ConfirmCredentialsAsUserHandle extends MethodHookHandle {
        public ConfirmCredentialsAsUserHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // Drop the trailing argument (the user id) before forwarding
            Object[] new_args = new Object[args.length - 1];
            // Copies all but the last element. For example, five arguments give a four-element
            // array. An empty args array would make the length -1 and throw
            // NegativeArraySizeException.
            for (int i = 0; i < new_args.length; i ++) {
                new_args[i] = args[i];
            }
            // Wrapping the copy leaves args[0] untouched, so the caller's array keeps its original
            // response object.
            new_args[0] = new ResponseCallback(new_args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,android.accounts.Account.class,android.os.Bundle.class,boolean.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "confirmCredentials", types, new_args);
            // The base class receives the original args, including the trailing element left out
            // of the forward, rather than new_args.
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards confirmCredentials as (response, Account, Bundle, boolean) after an in-place wrap
     * of argument 0.
     */
    private static class ConfirmCredentialsHandle extends MethodHookHandle {
        public ConfirmCredentialsHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new ResponseCallback(args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,android.accounts.Account.class,android.os.Bundle.class,boolean.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "confirmCredentials", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards a single Account and sets no result.
     */
    private static class ClearPasswordHandle extends MethodHookHandle {
        public ClearPasswordHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class};
            ReflectInvoker.invoke(MiniAccountManager.getInstance(), "clearPassword", types, args);
            super.afterInvoke(who, method, args, result);
        }
    }

    /**
     * Forwards addAccountExplicitly as (Account, String, Bundle) and returns MiniAccountManager's
     * answer.
     */
    private static class AddAccountExplicitlyHandle extends MethodHookHandle {
        public AddAccountExplicitlyHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class,String.class,android.os.Bundle.class};
            Object added = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "addAccountExplicitly", types, args);
            setResult(added);
            super.afterInvoke(who, method, args, added);
        }
    }

    /**
     * Forwards addAccount as (response, String, String, String[], boolean, Bundle).
     */
    private static class AddAccountHandle extends MethodHookHandle {
        public AddAccountHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            args[0] = new ResponseCallback(args[0]);
            Class[] types = new Class[]{IAccountManagerResponse.class,String.class,String.class,String[].class,boolean.class,Bundle.class};
            Object returned = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "addAccount", types, args);
            // The forwarded return value replaces the hooked call's result, in addition to the
            // callback delivery.
            setResult(returned);
            super.afterInvoke(who, method, args, returned);
        }
    }

    /**
     * Forwards getUserData as (Account, String) and returns the stored value.
     */
    private static class GetUserDataHandle extends MethodHookHandle {
        public GetUserDataHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class,String.class};
            Object userData = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getUserData", types, args);
            setResult(userData);
            super.afterInvoke(who, method, args, userData);
        }
    }

    /**
     * Forwards getPassword with a single Account and returns the stored password.
     */
    private static class GetPasswordHandle extends MethodHookHandle {
        public GetPasswordHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Class[] types = new Class[]{android.accounts.Account.class};
            Object password = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getPassword", types, args);
            setResult(password);
            super.afterInvoke(who, method, args, password);
        }
    }

    /**
     * Looks up accounts by three String arguments after adjustment.
     */
    private static class GetAccountsByTypeForPackageHandle extends MethodHookHandle {
        public GetAccountsByTypeForPackageHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method   method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 22 and below a trailing null is appended; the lookup's return value becomes
            // the call's result.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            Class[] types = new Class[]{String.class,String.class,String.class};
            Object accounts = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getAccountsByTypeForPackage", types, new_args);
            setResult(accounts);
            super.afterInvoke(who, method, new_args, accounts);
        }
    }

    /**
     * Lists accounts with a (String, int, String) argument list.
     */
    private static class GetAccountsAsUserHandle extends MethodHookHandle {
        public GetAccountsAsUserHandle(Context env) {
            super(env);
        }
        @Override
        protected boolean beforeInvoke(Object who, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i("IAccountManagerHookHandle", "method.name:" + method.getName());
            super.beforeInvoke(who, method, args);
            return true;
        }

        @Override
        protected void afterInvoke(Object who, Method method, Object[] args, Object result) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            // On API 22 and below new_args carries a trailing null after the caller's arguments.
            Object[] new_args = ArgumentAdjuster.adjustArgs(method, args);
            Class[] types = new Class[]{String.class,int.class,String.class};
            Object accounts = ReflectInvoker.invoke(MiniAccountManager.getInstance(), "getAccountsAsUser", types, new_args);
            setResult(accounts);
            super.afterInvoke(who, method, new_args, accounts);
        }
    }
}

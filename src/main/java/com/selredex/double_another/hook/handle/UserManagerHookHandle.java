/*
 * Intercepts calls on the user-manager binder interface and answers them from the MiniUserManager
 * singleton. registerHandlers fills the inherited handlers table with one handler object per
 * interface method name, keyed by the exact name. Each handler's interceptCall logs the method and
 * returns true. Its dispatchCall runs the base dispatch first, then calls the same-named method on
 * MiniUserManager.getInstance() through ReflectInvoker with the caller's arguments. Most handlers
 * pass the reflected value to setResult; ten, mostly setters plus removeRestrictions and wipeUser,
 * pass nothing to it. On API 22 and below two calls are reshaped: restriction setters go through
 * RestrictionArgs, and getUserIcon turns a file descriptor into a Bitmap.
 */
package com.selredex.double_another.hook.handle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.special.MiniUserManager;

import com.selredex.double_another.reflect.ReflectInvoker;
import com.selredex.double_another.client.DockerProcess;
import com.selredex.double_another.util.IoUtils;
import com.selredex.double_another.hook.BaseHook;
import com.selredex.double_another.plugin.PluginManager;
import com.selredex.helper.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * IUserManager.Stub的代理类
 */
public class UserManagerHookHandle extends BaseHook
{
    /**
     * The host context goes to BaseHook; registerHandlers then passes the inherited context field,
     * not this parameter, to every handler it builds.
     */
    public UserManagerHookHandle(Context hostContext)
    {
        super(hostContext);
    }

    /**
     * Keys are matched against intercepted method names, so each must equal the interface method
     * name exactly, including case and plural endings. A name with no key gets no handler from
     * this class. Of the two names RestrictionArgs checks, only setSystemControlledUserRestriction
     * has an entry here; setUserRestriction in the singular is not registered.
     */
    @Override
    protected void registerHandlers()
    {
        // createUser is the only handler besides getApplicationRestrictions that forwards with an
        // explicit parameter-type list. The four queries after it all pass their reflected value
        // to setResult.
        handlers.put("createUser", new CreateUserHandler(context));
        handlers.put("getApplicationRestrictions", new GetApplicationRestrictionsHandler(context));
        handlers.put("getUserInfo", new GetUserInfoHandler(context));
        handlers.put("getUserRestrictions", new GetUserRestrictionsHandler(context));
        handlers.put("hasUserRestriction", new HasUserRestrictionHandler(context));

        // setUserRestrictions goes through RestrictionArgs but records no result; the three
        // profile entries after it each record one.
        handlers.put("setUserRestrictions", new SetUserRestrictionsHandler(context));
        handlers.put("getProfileParent", new GetProfileParentHandler(context));
        handlers.put("getCredentialOwnerProfile", new GetCredentialOwnerProfileHandler(context));
        handlers.put("createProfileForUser", new CreateProfileForUserHandler(context));

        // Of this group only removeUser records a result; setUserEnabled, setUserName and
        // setUserIcon are forwarded with nothing passed to setResult.
        handlers.put("setUserEnabled", new SetUserEnabledHandler(context));
        handlers.put("removeUser", new RemoveUserHandler(context));
        handlers.put("setUserName", new SetUserNameHandler(context));
        handlers.put("setUserIcon", new SetUserIconHandler(context));

        // getUserIcon is the only handler that reshapes its reflected value before setResult,
        // turning a descriptor into a Bitmap on API 22 and below.
        handlers.put("getUserIcon", new GetUserIconHandler(context));
        handlers.put("getUsers", new GetUsersHandler(context));
        handlers.put("getProfiles", new GetProfilesHandler(context));
        handlers.put("canAddMoreManagedProfiles", new CanAddMoreManagedProfilesHandler(context));

        // These four queries forward their arguments unchanged and record the reflected value as
        // the result.
        handlers.put("getUserCreationTime", new GetUserCreationTimeHandler(context));
        handlers.put("isRestricted", new IsRestrictedHandler(context));
        handlers.put("getUserSerialNumber", new GetUserSerialNumberHandler(context));
        handlers.put("getUserHandle", new GetUserHandleHandler(context));

        // setSystemControlledUserRestriction is the one entry here whose arguments RestrictionArgs
        // can rewrite. setApplicationRestrictions and removeRestrictions record no result, while
        // getApplicationRestrictionsForUser does.
        handlers.put("setSystemControlledUserRestriction", new SetSystemControlledUserRestrictionHandler(context));
        handlers.put("setApplicationRestrictions", new SetApplicationRestrictionsHandler(context));
        handlers.put("getApplicationRestrictionsForUser", new GetApplicationRestrictionsForUserHandler(context));
        handlers.put("removeRestrictions", new RemoveRestrictionsHandler(context));

        // Setting default guest restrictions records no result; reading them and
        // markGuestForDeletion both pass the reflected value to setResult.
        handlers.put("setDefaultGuestRestrictions", new SetDefaultGuestRestrictionsHandler(context));
        handlers.put("getDefaultGuestRestrictions", new GetDefaultGuestRestrictionsHandler(context));
        handlers.put("markGuestForDeletion", new MarkGuestForDeletionHandler(context));

        // All three challenge calls, the setter included, pass their reflected value to setResult.
        handlers.put("setRestrictionsChallenge", new SetRestrictionsChallengeHandler(context));
        handlers.put("checkRestrictionsChallenge", new CheckRestrictionsChallengeHandler(context));
        handlers.put("hasRestrictionsChallenge", new HasRestrictionsChallengeHandler(context));

        // setGuestEnabled is forwarded without a result; isGuestEnabled records one.
        handlers.put("setGuestEnabled", new SetGuestEnabledHandler(context));
        handlers.put("isGuestEnabled", new IsGuestEnabledHandler(context));

        // wipeUser is forwarded without passing anything to setResult.
        handlers.put("wipeUser", new WipeUserHandler(context));
    }

    /**
     * Stateless static helper that SetUserRestrictionsHandler and
     * SetSystemControlledUserRestrictionHandler call to adjust arguments before they are forwarded
     * to MiniUserManager.
     */
    public static class RestrictionArgs
    {
        /**
         * Returns the same array it receives, possibly with index 2 overwritten, so the caller's
         * reference and the returned one are interchangeable. The forwarding handlers pass the
         * returned one.
         */
        public static Object[] prepareArgs(Method method, Object[] args)
        {
            return remapVirtualUid(method, args);
        }

        /**
         * API 22 及以下, 将 setUserRestriction / setSystemControlledUserRestriction 的第三个参数替换为虚拟 uid.
         */
        private static Object[] remapVirtualUid(Method method, Object[] args)
        {
            // The test is strictly greater than LOLLIPOP_MR1 (22). On API 23 the arguments come
            // back untouched; on API 22 or 21 they fall through to the name test.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                return args;
            }
            // equalsIgnoreCase compares whole names, so "SETUSERRESTRICTION" would match but
            // "setUserRestrictions" would not. A matching call must carry at least three
            // arguments, or the write to index 2 throws ArrayIndexOutOfBoundsException. The array
            // is changed in place, so the caller's args array sees the new value too. The new
            // value is whatever PluginManager.getVirtualUid returns for a null first argument and
            // DockerProcess.PID.
            if (method.getName().equalsIgnoreCase("setUserRestriction")
                    || method.getName().equalsIgnoreCase("setSystemControlledUserRestriction"))
                args[2] = PluginManager.getInstance().getVirtualUid(null,DockerProcess.PID);
            return args;
        }

    }

    /**
     * Forwards createUser to MiniUserManager and records the reflected value as the hooked call's
     * result.
     */
    private static class CreateUserHandler extends MethodHookHandle
    {

        public CreateUserHandler(Context hostContext)
        {
            super(hostContext);
        }

        /**
         * Logs under the tag "IUserManagerHookHandle", e.g. "method:createUser", then runs the
         * base interception. Whatever the base returns is discarded and true is returned on every
         * call. Every handler below repeats this interceptCall unchanged.
         */
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        /**
         * The result parameter is never read here; the value handed to setResult comes only from
         * MiniUserManager.
         */
        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result) throws ClassNotFoundException,
                IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
        {
            // The base dispatch runs before the forward, so the setResult call below comes after
            // anything it does. Nothing here catches, so an exception from either step leaves
            // dispatchCall.
            super.dispatchCall(receiver, method, args, result);
            // Naming the types as (String, int) picks the signature explicitly instead of leaving
            // it to the argument values. args is therefore expected to hold a String followed by
            // an int value, in that order.
            Class<?>[] paramsTypes = {String.class, int.class};
            // ReflectInvoker looks up createUser on the MiniUserManager instance with those types.
            // A missing method or a failure inside it surfaces as one of the reflection exceptions
            // dispatchCall declares.
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "createUser", paramsTypes, args));
        }
    }

    /**
     * Answers getApplicationRestrictions from MiniUserManager and records the reflected value as
     * the result.
     */
    private static class GetApplicationRestrictionsHandler extends MethodHookHandle
    {

        public GetApplicationRestrictionsHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);

            // As with createUser, the parameter list is named explicitly, here as a single String,
            // so args should hold one String value.
            Class<?>[] types = {String.class};
            // The reflected value is passed to setResult unchanged, null included; no conversion
            // happens on any API level.
            Object restrictions = ReflectInvoker
                    .invoke(MiniUserManager.getInstance(), "getApplicationRestrictions", types, args);

            setResult(restrictions);
        }

    }

    /**
     * Forwards getUserInfo with its arguments as received, using the invoke overload without a
     * type list, and records the reflected value.
     */
    private static class GetUserInfoHandler extends MethodHookHandle
    {

        public GetUserInfoHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            // The base dispatch above has already run when this forward happens, matching the
            // order in every other handler.
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getUserInfo", args));
        }
    }

    /**
     * Forwards getUserRestrictions unchanged and passes the reflected value straight to setResult.
     */
    private static class GetUserRestrictionsHandler extends MethodHookHandle
    {

        public GetUserRestrictionsHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getUserRestrictions", args));
        }
    }

    /**
     * Forwards hasUserRestriction unchanged and records the reflected value, so the hooked call
     * answers with MiniUserManager's value.
     */
    private static class HasUserRestrictionHandler extends MethodHookHandle
    {

        public HasUserRestrictionHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "hasUserRestriction", args));
        }
    }

    /**
     * Forwards setUserRestrictions after RestrictionArgs and records no result.
     */
    private static class SetUserRestrictionsHandler extends MethodHookHandle
    {

        public SetUserRestrictionsHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            // When method.getName() is setUserRestrictions, the key this handler is registered
            // under, it equals neither name RestrictionArgs checks. The arguments then pass
            // through unchanged on every API level.
            Object[] forwardArgs = RestrictionArgs.prepareArgs(method, args);
            // The reflected call's return value is dropped; nothing is passed to setResult.
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setUserRestrictions", forwardArgs);
        }
    }

    /**
     * Forwards getProfileParent with unchanged arguments and records the reflected value.
     */
    private static class GetProfileParentHandler extends MethodHookHandle
    {

        public GetProfileParentHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getProfileParent", args));
        }
    }

    /**
     * Forwards getCredentialOwnerProfile with unchanged arguments and records the reflected value.
     */
    private static class GetCredentialOwnerProfileHandler extends MethodHookHandle
    {

        public GetCredentialOwnerProfileHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getCredentialOwnerProfile", args));
        }
    }

    /**
     * Forwards createProfileForUser with unchanged arguments and records the reflected value as
     * the result.
     */
    private static class CreateProfileForUserHandler extends MethodHookHandle
    {

        public CreateProfileForUserHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "createProfileForUser", args));
        }
    }

    /**
     * Forwards setUserEnabled unchanged; its return value is dropped and setResult is not called.
     */
    private static class SetUserEnabledHandler extends MethodHookHandle
    {

        public SetUserEnabledHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setUserEnabled", args);
        }
    }

    /**
     * Forwards removeUser unchanged and records the reflected value, unlike the neighbouring
     * setters.
     */
    private static class RemoveUserHandler extends MethodHookHandle
    {

        public RemoveUserHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "removeUser", args));
        }
    }

    /**
     * Forwards setUserName unchanged; nothing is passed to setResult.
     */
    private static class SetUserNameHandler extends MethodHookHandle
    {

        public SetUserNameHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setUserName", args);
        }
    }

    /**
     * Forwards setUserIcon with its arguments as received. Unlike getUserIcon there is no
     * conversion on any API level, and no result is recorded.
     */
    private static class SetUserIconHandler extends MethodHookHandle
    {

        public SetUserIconHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setUserIcon", args);
        }
    }

    /**
     * Forwards getUserIcon and, on API 22 and below, turns the returned file descriptor into a
     * Bitmap before recording it.
     */
    private static class GetUserIconHandler extends MethodHookHandle
    {

        public GetUserIconHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            // Raw reflected value; whether it stays as-is or is decoded depends on the API level
            // checked next.
            Object icon=ReflectInvoker.invoke(MiniUserManager.getInstance(), "getUserIcon", args);
            // On API 22 and below the value must be a ParcelFileDescriptor or null, otherwise the
            // cast throws ClassCastException. On newer releases it skips this block and is
            // recorded unchanged.
            if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){
                ParcelFileDescriptor fd = (ParcelFileDescriptor) icon;
                Bitmap bitmap = null;
                // A null descriptor leaves bitmap null, so the hooked call then answers null.
                if (fd != null) {
                    // BitmapFactory.decodeFileDescriptor returns null when the data cannot be
                    // decoded, which also leads to a null result.
                    bitmap = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
                    // The descriptor is closed right after decoding, so only the Bitmap leaves
                    // this method.
                    IoUtils.closeQuietly(fd);
                }
                // Example: on API 22 a readable descriptor makes icon the decoded Bitmap, and a
                // null one makes icon null. On API 23 this line is not reached.
                icon=bitmap;
            }
            // One setResult call serves both branches, so the recorded value is either the decoded
            // Bitmap, null, or the raw reflected value.
            setResult(icon);
        }
    }

    /**
     * Forwards getUsers unchanged and records the reflected value.
     */
    private static class GetUsersHandler extends MethodHookHandle
    {

        public GetUsersHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getUsers", args));
        }
    }

    /**
     * Forwards getProfiles unchanged and records the reflected value.
     */
    private static class GetProfilesHandler extends MethodHookHandle
    {

        public GetProfilesHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getProfiles", args));
        }
    }

    /**
     * Forwards canAddMoreManagedProfiles unchanged and records the reflected value as the answer.
     */
    private static class CanAddMoreManagedProfilesHandler extends MethodHookHandle
    {

        public CanAddMoreManagedProfilesHandler(Context hostContext)
        {
            super(hostContext);
        }

        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "canAddMoreManagedProfiles", args));
        }
    }

    /**
     * Forwards getUserCreationTime unchanged and records the reflected value.
     */
    private static class GetUserCreationTimeHandler extends MethodHookHandle
    {
        public GetUserCreationTimeHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getUserCreationTime", args));
        }
    }

    /**
     * Forwards isRestricted unchanged and records the reflected value.
     */
    private static class IsRestrictedHandler extends MethodHookHandle
    {
        public IsRestrictedHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "isRestricted", args));
        }
    }

    /**
     * Forwards getUserSerialNumber unchanged and records the reflected value.
     */
    private static class GetUserSerialNumberHandler extends MethodHookHandle
    {
        public GetUserSerialNumberHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getUserSerialNumber", args));
        }
    }

    /**
     * Forwards getUserHandle unchanged and records the reflected value.
     */
    private static class GetUserHandleHandler extends MethodHookHandle
    {
        public GetUserHandleHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getUserHandle", args));
        }
    }

    /**
     * Forwards setSystemControlledUserRestriction after RestrictionArgs and records no result.
     */
    private static class SetSystemControlledUserRestrictionHandler extends MethodHookHandle
    {
        public SetSystemControlledUserRestrictionHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            // Example: named setSystemControlledUserRestriction on API 22, args[2] becomes the
            // getVirtualUid(null, DockerProcess.PID) value. On API 23 the same args go out
            // unchanged.
            Object[] forwardArgs = RestrictionArgs.prepareArgs(method, args);
            // The reflected call's return value is dropped; setResult is not called.
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setSystemControlledUserRestriction", forwardArgs);
        }
    }

    /**
     * Forwards setApplicationRestrictions unchanged, without RestrictionArgs and without recording
     * a result.
     */
    private static class SetApplicationRestrictionsHandler extends MethodHookHandle
    {
        public SetApplicationRestrictionsHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setApplicationRestrictions", args);
        }
    }

    /**
     * Forwards getApplicationRestrictionsForUser with unchanged arguments, using no explicit type
     * list, and records the reflected value.
     */
    private static class GetApplicationRestrictionsForUserHandler extends MethodHookHandle
    {
        public GetApplicationRestrictionsForUserHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getApplicationRestrictionsForUser", args));
        }
    }

    /**
     * Forwards removeRestrictions unchanged; nothing is passed to setResult.
     */
    private static class RemoveRestrictionsHandler extends MethodHookHandle
    {
        public RemoveRestrictionsHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "removeRestrictions", args);
        }
    }

    /**
     * Forwards setDefaultGuestRestrictions unchanged; nothing is passed to setResult.
     */
    private static class SetDefaultGuestRestrictionsHandler extends MethodHookHandle
    {
        public SetDefaultGuestRestrictionsHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setDefaultGuestRestrictions", args);
        }
    }

    /**
     * Forwards getDefaultGuestRestrictions unchanged and records the reflected value.
     */
    private static class GetDefaultGuestRestrictionsHandler extends MethodHookHandle
    {
        public GetDefaultGuestRestrictionsHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "getDefaultGuestRestrictions", args));
        }
    }

    /**
     * Forwards markGuestForDeletion unchanged and records the reflected value as the result.
     */
    private static class MarkGuestForDeletionHandler extends MethodHookHandle
    {
        public MarkGuestForDeletionHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "markGuestForDeletion", args));
        }
    }

    /**
     * Forwards setRestrictionsChallenge unchanged and, unlike the other setters, records the
     * reflected value.
     */
    private static class SetRestrictionsChallengeHandler extends MethodHookHandle
    {
        public SetRestrictionsChallengeHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "setRestrictionsChallenge", args));
        }
    }

    /**
     * Forwards checkRestrictionsChallenge unchanged and records the reflected value.
     */
    private static class CheckRestrictionsChallengeHandler extends MethodHookHandle
    {
        public CheckRestrictionsChallengeHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "checkRestrictionsChallenge", args));
        }
    }

    /**
     * Forwards hasRestrictionsChallenge unchanged and records the reflected value.
     */
    private static class HasRestrictionsChallengeHandler extends MethodHookHandle
    {
        public HasRestrictionsChallengeHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "hasRestrictionsChallenge", args));
        }
    }

    /**
     * Forwards setGuestEnabled unchanged; nothing is passed to setResult.
     */
    private static class SetGuestEnabledHandler extends MethodHookHandle
    {
        public SetGuestEnabledHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "setGuestEnabled", args);
        }
    }

    /**
     * Forwards isGuestEnabled unchanged and records the reflected value.
     */
    private static class IsGuestEnabledHandler extends MethodHookHandle
    {
        public IsGuestEnabledHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            setResult(ReflectInvoker.invoke(MiniUserManager.getInstance(), "isGuestEnabled", args));
        }
    }

    /**
     * Forwards wipeUser unchanged; its return value is dropped and setResult is not called.
     */
    private static class WipeUserHandler extends MethodHookHandle
    {
        public WipeUserHandler(Context hostContext)
        {
            super(hostContext);
        }
        @Override
        protected boolean interceptCall(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
        {
            Log.i("IUserManagerHookHandle","method:"+method.getName());
            super.interceptCall(receiver, method, args);
            return true;
        }

        @Override
        protected void dispatchCall(Object receiver, Method method, Object[] args, Object result)
                throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException,
                InvocationTargetException
        {
            super.dispatchCall(receiver, method, args, result);
            ReflectInvoker.invoke(MiniUserManager.getInstance(), "wipeUser", args);
        }
    }
}

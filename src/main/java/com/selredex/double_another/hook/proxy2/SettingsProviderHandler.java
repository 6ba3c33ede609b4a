/*
 * Extends the provider hook so that settings reads and writes go to HookManager's store instead of
 * the real provider whenever PackageFilter allows the key. The call and insert hooks replace the
 * base ones and are built with argument positions that depend on the API level, since from API 18
 * a calling-package argument comes first and shifts the rest by one. call parses the method name
 * into an operation (GET_ or PUT_) and a scope. insert takes the scope from the URI's last path
 * segment and the key and value from the row's columns. Unmatched calls go to MethodHook's own
 * beforeInvoke, not to ProviderCallHandler, so they get no package rewrite.
 */
package com.selredex.double_another.hook.proxy2;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IInterface;
import android.text.TextUtils;

import com.selredex.double_another.client.HookManager;
import com.selredex.double_another.hook.MethodHook;
import com.selredex.helper.Log;
import com.selredex.process.PackageFilter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class SettingsProviderHandler extends ContentProviderHandler {
    private static final String TAG = SettingsProviderHandler.class.getSimpleName();
    /**
     * Consulted only for secure-scope reads in SettingsCallHandler.
     */
    private static final HashMap defaults = new DefaultSettingsMap();

    public SettingsProviderHandler(Context context, IInterface service) {
        super(context, service);
    }

    @Override
    protected boolean shouldHook() {
        return true;
    }

    @Override
    protected void installHandlers() {
        super.installHandlers();
        // From API 18, minLength is 3 with method 1, arg 2, extras 3 and calling package 0.
        // Earlier it is 2 with method 0, arg 1, extras 2, and -1 marks the missing calling-package
        // slot. Because args.length must exceed minLength, the extras index is always in range.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            handlers.put("call", new SettingsCallHandler(3, 1, 2, 3, 0));
        else
            handlers.put("call", new SettingsCallHandler(2, 0, 1, 2, -1));
        // Insert arguments are (callingPkg, uri, values) from API 18 and (uri, values) before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            handlers.put("insert", new SettingsInsertHandler(2, 1, 2));
        else
            handlers.put("insert", new SettingsInsertHandler(1, 0, 1));
    }

    /**
     * Example: "GET_system" gives 0, "PUT_secure" gives 1, and "DELETE_global" gives -1.
     */
    private int opFromMethod(String method) {
        if (method.startsWith("GET_"))
            return 0;
        if (method.startsWith("PUT_"))
            return 1;
        return -1;
    }

    /**
     * Checked in order secure, system, global, so a name containing both "secure" and "system"
     * gets 1. Example: "PUT_global" gives 2.
     */
    private int scopeFromName(String scope) {
        if (scope.contains("secure"))
            return 1;
        if (scope.contains("system"))
            return 0;
        if (scope.contains("global"))
            return 2;
        return -1;
    }

    /**
     * Leaves the bundle unchanged and returns false when the key has no default.
     */
    private boolean putDefault(Bundle bundle, String key) {
        String value = (String) defaults.get(key);
        if (value == null) return false;
        bundle.putString(key, value);
        return true;
    }

    private final class SettingsInsertHandler extends MethodHook {
        private int minLength;
        private int uriIndex;
        private int valuesIndex;

        public SettingsInsertHandler(int minLength, int uriIndex, int valuesIndex) {
            super(context);
            this.minLength = minLength;
            this.uriIndex = uriIndex;
            this.valuesIndex = valuesIndex;
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "insert() - beforeInvoke");
            // Needs more than minLength arguments and the expected types at both slots; otherwise
            // the insert goes on through MethodHook's beforeInvoke unchanged.
            if (args != null && args.length > minLength && args[uriIndex] instanceof Uri && args[valuesIndex] instanceof ContentValues) {
                Uri uri = (Uri) args[uriIndex];
                ContentValues values = (ContentValues) args[valuesIndex];
                int scope = scopeFromName(uri.getLastPathSegment());
                if (scope != -1) {
                    // The row names the setting in its "name" column and holds its value in the
                    // "value" column.
                    String key = values.getAsString("name");
                    if (key != null) {
                        // The system flag passed to PackageFilter is true only for the "system"
                        // table; secure and global pass false.
                        if (PackageFilter.isPackageAllowed(
                                "system".equals(uri.getLastPathSegment()), key))
                            HookManager.getInstance().setSystemSetting(scope, key, values.getAsString("value"));
                    }
                    // Once the table is recognised, the insert is consumed and null returned, even
                    // when the row names no setting or the key is not allowed.
                    setResult(null);
                    return true;
                }
            }
            return super.beforeInvoke(receiver, method, args);
        }
    }

    private final class SettingsCallHandler extends MethodHook {
        private int methodIndex;
        private int argIndex;
        private int minLength;
        private int extrasIndex;
        private int callingPkgIndex;

        public SettingsCallHandler(int minLength, int methodIndex, int argIndex, int extrasIndex, int callingPkgIndex) {
            super(context);
            this.minLength = minLength;
            this.methodIndex = methodIndex;
            this.argIndex = argIndex;
            this.extrasIndex = extrasIndex;
            this.callingPkgIndex = callingPkgIndex;
        }

        @Override
        protected final boolean beforeInvoke(Object receiver, Method method, Object[] args)
                throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Log.i(TAG, "call() - beforeInvoke");
            if (args != null && args.length > minLength
                    && args[methodIndex] instanceof String && args[argIndex] instanceof String) {
                Log.d(TAG, "methodName: " + args[methodIndex] + " arg: " + args[argIndex]
                        + " callingPkg: " + (callingPkgIndex == -1 ? null : args[callingPkgIndex]));
                // Rewritten only where the call has a calling-package slot that holds a string.
                if (callingPkgIndex != -1 && args[callingPkgIndex] instanceof String)
                    args[callingPkgIndex] = hookContext.getPackageName();
                String methodName = (String) args[methodIndex];
                int op = opFromMethod(methodName);
                int scope = scopeFromName(methodName);
                // Example: "GET_secure" gives op 0 and scope 1; a method name without a known
                // scope word goes on to the provider.
                if (scope != -1) {
                    String key = (String) args[argIndex];
                    // Only PUT_ takes the write branch, and only when the extras slot holds a
                    // Bundle. Any other method, such as DELETE_ or RESET_, goes to the real
                    // provider.
                    if (op == 0) {
                        // This key is answered with "0" in every scope, before any filter check.
                        if (TextUtils.equals(key, "install_non_market_apps")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("install_non_market_apps", "0");
                            setResult(bundle);
                            return true;
                        }
                        if (PackageFilter.isPackageAllowed(scope == 0, key)) {
                            Bundle bundle = new Bundle();
                            // Secure reads use the fixed default when one exists; system and
                            // global reads, and secure keys without a default, come from
                            // HookManager. Example: GET_secure for user_setup_complete returns "1"
                            // without consulting HookManager.
                            if (scope != 1 || !putDefault(bundle, key))
                                bundle.putString(key,
                                        HookManager.getInstance().getSystemSetting(scope, key));
                            setResult(bundle);
                            return true;
                        }
                    } else if (op == 1 && args[extrasIndex] instanceof Bundle) {
                        if (PackageFilter.isPackageAllowed(scope == 0, key)) {
                            String value = ((Bundle) args[extrasIndex]).getString("value");
                            // A PUT_ whose extras have no "value" string stores nothing but still
                            // returns an empty Bundle.
                            if (value != null)
                                HookManager.getInstance().setSystemSetting(scope, key, value);
                            setResult(new Bundle());
                            return true;
                        }
                    }
                }
            }
            // Reached for short or mistyped arguments, an unknown scope or op, a key the filter
            // rejects, or a PUT_ without a Bundle.
            return super.beforeInvoke(receiver, method, args);
        }
    }
}

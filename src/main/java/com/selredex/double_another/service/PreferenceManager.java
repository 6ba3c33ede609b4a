/*
 * Lazily created, process-wide singleton with preference get and set calls that only log their
 * arguments: getPreference always returns null and setPreference stores nothing.
 */
package com.selredex.double_another.service;

import com.selredex.helper.Log;

public class PreferenceManager {
    private static final String TAG = PreferenceManager.class.getSimpleName();
    
    private static PreferenceManager sInstance;

    public static PreferenceManager getInstance() {
        // Locking on the class object keeps two threads from each creating an instance and getting
        // different objects.
        synchronized (PreferenceManager.class) {
            if (sInstance == null) {
                sInstance = new PreferenceManager();
            }
        }

        return sInstance;
    }

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private PreferenceManager() {
    }
    
    /**
     * Callers must handle null, as no value is ever found for any vuid, userId or type.
     */
    public final String getPreference(int vuid, int userId, String type) {
        Log.e(TAG, "getPreference() - vuid: " + vuid + " table: " + userId + " arg: " + type);
        
        return null;
    }
    
    public final void setPreference(int vuid, int userId, String type, String value) {
        Log.e(TAG, "getPreference() - vuid: " + vuid + " table: " + userId + " arg: " + type+ " value: " + value);
    }
}

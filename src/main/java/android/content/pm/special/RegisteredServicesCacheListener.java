/*
 * Callback told when a service type changes or is removed for a user.
 */
package android.content.pm.special;

public interface RegisteredServicesCacheListener {

     void onServiceChanged(Object type, int userId, boolean removed);
}

/*
 * Holds one fixed value, user_setup_complete as "1", which SettingsProviderHandler serves for
 * secure-scope reads.
 */
package com.selredex.double_another.hook.proxy2;

import java.util.HashMap;

final class DefaultSettingsMap extends HashMap {
    {
        put("user_setup_complete", "1");
    }
}

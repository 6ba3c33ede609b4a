/*
 * Set holding one media scanner broadcast action, exposed as PackageSets.intentActions.
 */
package com.selredex.process;

import java.util.HashSet;

final class IntentActionSet extends HashSet {
    IntentActionSet() {
        add("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    }
}

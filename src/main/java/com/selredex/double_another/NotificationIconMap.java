/*
 * Maps a fixed list of package names to drawable resource ids for notification icons, filled once
 * in a static block, with a default drawable for any package not listed.
 */
package com.selredex.double_another;

import java.util.HashMap;
import java.util.Map;

public class NotificationIconMap {

    /**
     * Raw map from package-name strings to boxed resource ids, so getNotificationIcon casts each
     * value back to Integer.
     */
    private static Map iconsByPackage = new HashMap();

    static {
        iconsByPackage.put("com.tencent.mm", R.drawable.mm_notifybar);
        iconsByPackage.put("com.tencent.mobileqq", R.drawable.qq_notifybar);
        iconsByPackage.put("com.sina.weibo", R.drawable.weibo_notifybar);
        iconsByPackage.put("com.baidu.netdisk", R.drawable.baiduyun_notifybar);
        iconsByPackage.put("com.baidu.tieba", R.drawable.teiba_notifybar);
        iconsByPackage.put("com.supercell.clashofclans", R.drawable.clashofclans_notifybar);
        iconsByPackage.put("com.tencent.tmgp.cf", R.drawable.cf_notifybar);
        iconsByPackage.put("com.immomo.momo", R.drawable.momo_notifybar);
        iconsByPackage.put("com.facebook.katana", R.drawable.fb_notifybar);
    }

    public static int getNotificationIcon(String packageName) {
        Integer iconId = (Integer) iconsByPackage.get(packageName);
        // A missing key, including a null name, yields null and falls back to the default; for
        // example "com.tencent.mm" gives mm_notifybar, while any unlisted name gives
        // notification_default.
        return iconId == null ? R.drawable.notification_default : iconId;
    }

}

/*
 * Rewrites a plugin's Notification in place and returns the same object. The small icon is
 * replaced by the one NotificationIconMap gives for processName. On Android M and later the icons
 * are redrawn with a superscript badge, and from KitKat the target package and an index are stored
 * in extras. For an app targeting below Lollipop that runs on Lollipop or later, the custom
 * RemoteViews are nested inside a layout of this package. HookManager must be initialised first,
 * because its Application supplies the target SDK check.
 */
package com.selredex.double_another.client;

import ref.android.app.NotificationRef;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import com.selredex.double_another.NotificationIconMap;
import com.selredex.double_another.R;
import com.selredex.helper.BitmapHelper;
import com.selredex.process.PackageSets;

public class NotificationHelper {
    public static Notification adjustNotification(Context app, String processName, Notification notification, boolean oldResource) {


        int notificationIcon = notification.icon;
        // The mapped icon replaces whatever the plugin set, and on M and later it is also the
        // fallback resource convertIcon uses.
        notification.icon = NotificationIconMap.getNotificationIcon(processName);
        // With oldResource set and no contentView, the icon is cleared. Example: oldResource true,
        // contentView null, mapped icon nonzero → icon 0.
        if(oldResource)
        {
            if(notification.contentView == null) {
                notification.icon = 0;
            }
        }
        // On API 18 and older, any notification without a custom view also ends with icon 0,
        // whatever oldResource is.
        if((Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) && (notification.icon != 0 ) && (notification.contentView == null) ){
            notification.icon = 0;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // New Icon objects go into both the private field and EXTRA_SMALL_ICON, so the two
            // agree. With oldResource the small icon field is set to null instead.
            if(!oldResource)
            {
                Icon smallIcon = notification.getSmallIcon();
                if(smallIcon != null)
                {
                    Icon icon = convertIcon(app, smallIcon, notification.icon, processName);
                    NotificationRef.mSmallIcon.set(notification, icon);
                    notification.extras.putParcelable(Notification.EXTRA_SMALL_ICON, icon);
                }
                Icon largeIcon = notification.getLargeIcon();
                if(largeIcon != null)
                {
                    NotificationRef.mLargeIcon.set(notification, convertIcon(app, largeIcon, notification.icon, processName));
                }
            }
            else
            {
                NotificationRef.mSmallIcon.set(notification, null);
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Notification.extras exists from KitKat on; the originating process name and a fixed
            // index of 1 are stored there.
            notification.extras.putString("com.selredex.msdocker.target.pkgname", processName);
            notification.extras.putInt("com.selredex.msdocker.target.index", 1);
        }

        Application application = HookManager.getInstance().getApplication();
        if(application != null) {
            int sdkVersion = application.getApplicationInfo().targetSdkVersion;
            // Example: targetSdk 19 on an API 21 device wraps the views; targetSdk 21 on the same
            // device does not.
            if(sdkVersion < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(notification.contentView != null) {
                    notification.contentView = wrapRemoteViews(notification.contentView, processName);
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
                	notification.bigContentView = wrapRemoteViews(notification.bigContentView, processName);
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notification.headsUpContentView != null) {
                    notification.headsUpContentView = wrapRemoteViews(notification.headsUpContentView, processName);
                }
            }
        }


        return notification;
    }
    // nests the plugin's views inside an empty layout of this package
    private static RemoteViews wrapRemoteViews(RemoteViews source, String sourcePackage) {
        int layoutId = source.getLayoutId();
        // Wrapping is skipped for layout ids that fail isValidLayoutId, for builds whose display
        // string contains the checked marker, and for packages in that PackageSets set.
        if(isValidLayoutId(layoutId) && (Build.DISPLAY == null || !Build.DISPLAY.toLowerCase().contains("flyme os")) && !PackageSets.qqPackages.contains(sourcePackage)) {
            // Views already owned by this process, or already using the empty layout, are returned
            // unchanged, so views are never wrapped twice.
            if(!DockerProcess.getProcessName().equals(source.getPackage()) && layoutId != R.layout.notification_empty_layout) {
                RemoteViews remote = new RemoteViews(DockerProcess.getProcessName(), R.layout.notification_empty_layout);
                // The plugin's views become a child of R.id.empty in a RemoteViews that belongs to
                // this process.
                remote.addView(R.id.empty, source);
                source = remote;
            }
        }
        return source;
    }
    @TargetApi(Build.VERSION_CODES.M)
    private static Icon convertIcon(Context context, Icon icon, int defIcon, String packageName) {
        Drawable drawable = icon.loadDrawable(context);
        Bitmap bitmap = null;
        if(drawable != null)
        {
            if(drawable instanceof BitmapDrawable)
            {
                BitmapDrawable bd = (BitmapDrawable)drawable;
                // A BitmapDrawable without a bitmap leaves bitmap null, which leads to the
                // resource fallback.
                bitmap = bd.getBitmap() != null ? BitmapHelper.addSuperscript(context, bd.getBitmap()) : null;
            }
            else
            {
                bitmap = drawableToBitmap(drawable);
                if(bitmap != null)
                {
                    bitmap = BitmapHelper.addSuperscript(context, bitmap);
                }
            }
        }
        return bitmap != null ? Icon.createWithBitmap(bitmap) : Icon.createWithResource(packageName, defIcon);
    }
    private static Bitmap drawableToBitmap(Drawable drawable)
    {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // An opaque drawable needs no alpha, so RGB_565 halves the memory; any other opacity keeps
        // ARGB_8888.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas output = new Canvas(bitmap);
        // Bounds are set before drawing so that the drawable fills the whole new bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(output);
        return bitmap;
    }
    // resource ids of an application package have a package byte above 0x01
    private static boolean isValidLayoutId(int layoutId) {
        // Example: 0x7f030001 >> 24 is 0x7f and passes; an id whose top byte is 0x01 gives 1 and
        // is rejected.
        return layoutId != 0 && (layoutId >> 24) > 1;
    }

}

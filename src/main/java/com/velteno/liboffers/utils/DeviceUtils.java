/*
 * Static helpers describing the device and host app: screen size, density, a tablet test, app name
 * and version, and a device summary string. Screen bounds are measured once and kept in a static
 * field until clearScreenBoundsCache is called, so later orientation or display changes are not
 * seen before then. The iOS-comparison scale factors combine those bounds with the tablet test.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Provides utility functions for dealing with device-specific properties.
 */
public class DeviceUtils {

    /**
     * Shared by all callers for the life of the process; null means the display has not been
     * measured yet.
     */
    private static RectF screenBoundsCache = null;

    private DeviceUtils() {

    }

    /**
     * True when the running SDK is at least the given level, e.g. a minimum of 13 on an API 13
     * device gives true.
     */
    public static boolean isRunningOnDeviceWithMinimumAPILevel(int minimumAPILevel) {
        int currentSDKVersion = Build.VERSION.SDK_INT;
        if (currentSDKVersion < minimumAPILevel) {
            return false;
        } else {
            return true;
        }
    }

    public static RectF screenbounds(Context context) {
        if (screenBoundsCache != null) {
            return screenBoundsCache;
        } else {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();

            // Display.getSize exists from API 13; older devices use the deprecated width and
            // height getters instead.
            if (DeviceUtils.isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.HONEYCOMB_MR2)) {
                display.getSize(size);
            } else {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }

            screenBoundsCache = new RectF(0, 0, size.x, size.y);
            return screenBoundsCache;
        }
    }

    public static String screenBoundsString(Context context) {
        RectF screenBounds = screenbounds(context);
        // Float sizes are truncated to ints, so bounds of 1080.0 by 1920.0 become "1080x1920".
        Integer width = (int)screenBounds.width();
        Integer height = (int)screenBounds.height();

        return width + "x" + height;
    }

    public static String deviceInformation() {
        // Builds a string such as "android;manufacturer=M;model=X;api=28".
        String deviceInformation = "android";
        deviceInformation = deviceInformation + ";manufacturer=" + Build.MANUFACTURER;
        deviceInformation = deviceInformation + ";model=" + Build.MODEL;
        deviceInformation = deviceInformation + ";api=" + Build.VERSION.SDK_INT;
        return deviceInformation;
    }

    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String applicationName = packageName;

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // ApplicationInfo.name is the manifest's application class name, so that class name is
            // returned when one is declared; otherwise the package name stays.
            if ((info.name != null) && (!info.name.isEmpty())) {
                applicationName = info.name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            OffersLog.e("Offers", "Unable to get app name from package - " + e.getLocalizedMessage());
        }

        return applicationName;
    }

    public static String getApplicationVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Stays null when the package lookup fails or the package declares no versionName.
        String version = null;

        try {
            version = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = null;
            OffersLog.e("Offers", "Unable to get app version from package - " + e.getLocalizedMessage());
        }

        return version;
    }

    /**
     * Only a density within 0.001 of 2 counts, so densities of 1.5 or 3 both return false.
     */
    public static Boolean isRetinaDisplay(Context context) {
        float scaleFactor = context.getResources().getDisplayMetrics().density;

        // treats a density of 2 as a retina display
        if (Math.abs(scaleFactor - 2) < 0.001f) {
            return true;
        }
        return false;
    }

    public static Boolean isRunningOnTabletDevice(Context context) {
        float screenDensity = context.getResources().getDisplayMetrics().density;
        float adjustedDensity = screenDensity;
        // Densities below 0.5 are raised to 0.5 before dividing, e.g. 0.25 is treated as 0.5,
        // which halves the computed dp sizes.
        if (screenDensity < 0.5) {
            adjustedDensity = 0.5f;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: 1600x2560 pixels at density 2 gives 800x1280 dp, which is portrait, and 800 >
        // 480 and 1280 > 640, so the device counts as a tablet.
        float dpWidth = displayMetrics.widthPixels / adjustedDensity;
        float dpHeight = displayMetrics.heightPixels / adjustedDensity;

        if (dpWidth > dpHeight) {
            // landscape
            return ((dpWidth > 640) && (dpHeight > 480));
        } else {
            // portrait
            return ((dpWidth > 480) && (dpHeight > 640));
        }
    }

    public static float contentScaleFactor(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static PointF nominalScreenSizeScaleFactorsComparedToiOS(Context context) {
        return nominalScreenSizeScaleFactorsComparedToiOS(DeviceUtils.screenbounds(context), DeviceUtils.isRunningOnTabletDevice(context));
    }

    /**
     * Base sizes are 320x480, or 640x960 when isIPad. Example: a 1080x1920 phone gives 3.375 and
     * 4.0; at 1920x1080 the bases swap to 480x320 and the result is 4.0 and 3.375. Null bounds
     * give 1 and 1.
     */
    public static PointF nominalScreenSizeScaleFactorsComparedToiOS(RectF screenBounds, boolean isIPad) {
        if (screenBounds == null) {
            return new PointF(1.0f, 1.0f);
        } else {
            float baseWidth = isIPad ? 640 : 320;
            float baseHeight = isIPad ? 960 : 480;

            if (screenBounds.width() > screenBounds.height()) {
                // The nominal sizes are for portrait mode so swap them for a landscape screen.
                float tempBaseWidth = baseWidth;
                baseWidth = baseHeight;
                baseHeight = tempBaseWidth;
            }

            float widthScale = screenBounds.width() / baseWidth;
            float heightScale = screenBounds.height() / baseHeight;
            return new PointF(widthScale, heightScale);
        }
    }

    /**
     * Forces the next screenbounds call to measure the display again.
     */
    public static void clearScreenBoundsCache() {
        screenBoundsCache = null;
    }
}

/*
 * A shared instance, created on first getInstance, that answers API-level checks and the
 * application's name. The constructor is protected, so subclasses can still be built.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtils {
    private static DeviceUtils instance = null;

    protected DeviceUtils() {
    }

    public static DeviceUtils getInstance() {
        if (instance == null) {
            instance = new DeviceUtils();
        }
        return instance;
    }

    public boolean isRunningOnDeviceWithMinimumAPILevel(int minimumAPILevel) {
        // Inclusive comparison: on API 16, a minimum of 16 passes and a minimum of 17 fails.
        return Build.VERSION.SDK_INT >= minimumAPILevel;
    }

    /**
     * The package name, unless ApplicationInfo.name is set.
     */
    public String getApplicationName(Context context) {
        String packageName = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // ApplicationInfo.name holds the manifest's application class name when one is
            // declared. An empty name falls back to the package name just like a null one.
            if (info.name != null && !info.name.isEmpty()) {
                return info.name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, the package name is used.
            TermsLog.e("Terms", "Unable to get app name from package - " + e.getLocalizedMessage());
        }
        return packageName;
    }
}

package com.fenvabex.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts of the running app, read from the application that the process runs.
 */
public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    /**
     * The running application, from ActivityThread.currentApplication() through reflection.
     */
    static Application getApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No running application.", e);
        }
    }

    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    /**
     * The app's version code, or -1 when its package can't be read.
     */
    public static long getVersionCode() {
        Application app = getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.E("get version code failed: " + e);
            return -1;
        }
    }
}

package com.fenvabex.utils;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the app's meta-data from its manifest.
 */
public final class MetaDataUtils {

    private MetaDataUtils() {
    }

    /**
     * The meta-data string under key, or null when there is none.
     */
    public static String getStringValue(String key) {
        Application app = AppInfoUtils.getApplication();
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.E("get meta-data failed: " + e);
            return null;
        }
    }
}

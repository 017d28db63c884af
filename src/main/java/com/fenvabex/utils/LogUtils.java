/*
 * Writes the SDK's messages to Android's log at debug, warning or error level under the tag
 * FenvabexSDK.
 */
package com.fenvabex.utils;

import android.util.Log;

public final class LogUtils {

    private static final String TAG = "FenvabexSDK";

    private LogUtils() {
    }

    public static void D(String msg) {
        Log.d(TAG, msg);
    }

    public static void W(String msg) {
        Log.w(TAG, msg);
    }

    public static void E(String msg) {
        Log.e(TAG, msg);
    }
}

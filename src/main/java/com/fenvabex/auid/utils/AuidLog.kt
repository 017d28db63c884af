/*
 * Writes library messages to Android's log at debug, warning or error level, all under the tag
 * Auid.
 */
package com.fenvabex.auid.utils

import android.util.Log

object AuidLog {
    private const val TAG = "Auid"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}

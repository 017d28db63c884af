/*
 * Fetches the Google advertising id on a worker thread, caches it in googleAdId and reports it
 * through the callback. A cached id is returned at once on the caller's thread, while a fresh
 * fetch answers on the main thread.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog
import kotlin.concurrent.thread

class GoogleAdIdProvider(
    private val options: Options
) : ThirdPlatformIdProvider() {

    private var googleAdId: String? = null

    override fun getUniqueId(context: Context, callback: Callback) {
        // When the option is off, the callback gets -1 with a message in place of an id, so
        // callers must check the code before using the string.
        if (!options.enableGoogleID) {
            AuidLog.w("Google id is disabled.")
            callback.onIdFinish(-1, "Google id is disabled.")
            return
        }
        googleAdId?.let {
            callback.onIdFinish(CODE_SUCCESS, it)
        } ?: run {
            thread {
                try {
                    // getAdvertisingIdInfo blocks and may not be called on the main thread, hence
                    // the worker thread.
                    val adId = AdvertisingIdClient.getAdvertisingIdInfo(context.applicationContext).id
                    adId?.let {
                        // A zeroed id is never kept, so it is reported as -1 and fetched again on
                        // the next call.
                        if (it == "00000000-0000-0000-0000-000000000000") {
                            AuidLog.w("Google ad id is not available, value is default.")
                        } else {
                            googleAdId = it
                            AuidLog.d("Google ad id get success.")
                        }
                    } ?: AuidLog.w("Google ad id return null.")
                } catch (e: Exception) {
                    AuidLog.w("Google ad id get failed by exception. ${e.message}")
                    // Any failure leaves the cache empty, so the callback below reports -1 and the
                    // next call tries again.
                    googleAdId = null
                }
                //在主线程回调数据
                Handler(Looper.getMainLooper()).post {
                    callback.onIdFinish(
                        if (googleAdId == null) -1 else CODE_SUCCESS,
                        googleAdId
                    )
                }
            }
        }
    }

    @Deprecated("已弃用", ReplaceWith("getUniqueId(context: Context, callback: Callback)"))
    override fun getUniqueId(context: Context): String? {
        googleAdId ?: run {
            AuidLog.w("Google ad id may not have been initialized successfully.")
        }
        return googleAdId
    }

}

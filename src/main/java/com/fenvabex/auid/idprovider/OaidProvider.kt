/*
 * Gets the OAID through MdidAdapter, caches it on success and sends one result to every caller
 * that asked while the request was pending. callbackList collects the waiting callers, isInit lets
 * only one MdidAdapter.init run at a time, and onOaidFinish empties the list when the adapter
 * answers or fails to load.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog
import com.fenvabex.mdid.MdidAdapter

class OaidProvider(
    private val options: Options
) : ThirdPlatformIdProvider() {

    private var oaidCode: String? = null
    private var isInit = false

    private val callbackList = mutableListOf<Callback>()

    override fun getUniqueId(context: Context, callback: Callback) {
        if (!options.enableOAID) {
            AuidLog.w("Oaid is disabled.")
            callback.onIdFinish(-1, "Oaid is disabled.")
            return
        }
        oaidCode?.let {
            callback.onIdFinish(CODE_SUCCESS, it)
        } ?: run {
            callbackList.add(callback)
            // A request is already in flight, so this caller only waits. For example, two calls
            // made before any answer queue two callbacks but start one init, and both callers
            // receive the same code and id.
            if (isInit) return
            try {
                isInit = true
                MdidAdapter.init(context.applicationContext, object : MdidAdapter.Callback {
                    // Guards against the adapter reporting more than once; only the first
                    // onSupport or onError counts.
                    private var invoked = false
                    override fun onSupport(oaid: String) {
                        AuidLog.d("Oaid get success.")
                        if (invoked) {
                            AuidLog.d("Oaid skip invoked.")
                            return
                        }
                        invoked = true
                        // Clearing isInit lets a later call start a new request; after a success
                        // the cache answers instead.
                        this@OaidProvider.isInit = false
                        oaidCode = oaid
                        onOaidFinish(CODE_SUCCESS, oaidCode)
                    }

                    override fun onError(errorCode: Int) {
                        AuidLog.w("Oaid get failed. $errorCode")
                        if (invoked) {
                            AuidLog.d("Oaid skip invoked.")
                            return
                        }
                        invoked = true
                        this@OaidProvider.isInit = false
                        onOaidFinish(errorCode, null)
                    }
                })
            } catch (ule: UnsatisfiedLinkError) {
                ule.printStackTrace()
                isInit = false
                onOaidFinish(-1, null)
            } catch (ncd: NoClassDefFoundError) {
                ncd.printStackTrace()
                isInit = false
                onOaidFinish(-1, null)
            }
        }
    }

    private fun onOaidFinish(code: Int, oaid: String?) {
        // Each pending callback is notified once
        val callbacks = callbackList.toList()
        callbackList.clear()
        for (callback in callbacks) {
            callback.onIdFinish(code, oaid)
        }
    }

    @Deprecated("已弃用", ReplaceWith("getUniqueId(context: Context, callback: Callback)"))
    override fun getUniqueId(context: Context): String? {
        if (!options.enableOAID) {
            AuidLog.w("Oaid is disabled.")
            return null
        }
        oaidCode ?: run {
            AuidLog.w("Oaid may not have been initialized successfully.")
        }
        return oaidCode
    }
}

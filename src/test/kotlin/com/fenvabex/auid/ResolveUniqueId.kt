package com.fenvabex.auid

import android.content.Context
import com.fenvabex.auid.bean.AuidInfo
import com.fenvabex.awaitOnMain

/**
 * Runs AuidManager's chain with these options, as an app starts it, and gives the id it ends with.
 */
fun resolveUniqueId(context: Context, options: Options): AuidInfo {
    var result: AuidInfo? = null
    AuidManager.setContext(context)
        .setOptions(options)
        .setCallback(object : AuidManager.Callback {
            override fun onIdFinish(idInfo: AuidInfo) {
                result = idInfo
            }
        })
        .initUniqueId()
    awaitOnMain { result != null }
    AuidManager.release()
    return result!!
}

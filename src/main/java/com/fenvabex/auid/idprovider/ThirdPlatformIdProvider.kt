/*
 * Base for providers whose ids arrive asynchronously. CODE_SUCCESS (200) marks success, and the
 * subclasses report other codes as failures.
 */
package com.fenvabex.auid.idprovider

import android.content.Context

abstract class ThirdPlatformIdProvider : UniqueIdProvider {

    companion object{
        const val CODE_SUCCESS = 200
    }

    //此类型的id为异步获取，故回调通知结果
    abstract fun getUniqueId(context: Context, callback: Callback)

    interface Callback{
        fun onIdFinish(code: Int, param: String?)
    }
}

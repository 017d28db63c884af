/*
 * Requests the Google app set id from the AppSet client and passes the task result to the
 * callback: CODE_SUCCESS with the id on success, or -1 with null on failure.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import com.google.android.gms.appset.AppSet
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class GoogleAppSetIdProvider(
    private val options: Options
) : ThirdPlatformIdProvider() {

    private var googleAppSetId: String? = null

    override fun getUniqueId(context: Context, callback: Callback) {
        if (!options.enableGoogleSetID) {
            AuidLog.w("Google app set id is disabled.")
            callback.onIdFinish(-1, "Google app set id is disabled.")
            return
        }
        googleAppSetId?.let {
            callback.onIdFinish(CODE_SUCCESS, it)
        } ?: run {
            AppSet.getClient(context.applicationContext)
                .appSetIdInfo.addOnCompleteListener {
                    AuidLog.d("Google app set id task complete.")
                    if (it.isSuccessful) {
                        AuidLog.d("Google app set id get success. scope = ${it.result.scope}")
                        callback.onIdFinish(CODE_SUCCESS, it.result.id)
                    } else {
                        AuidLog.d("Google app set id get failed. ${it.exception}")
                        callback.onIdFinish(-1, null)
                    }
                }
        }
    }

    @Deprecated("已弃用", ReplaceWith("getUniqueId(context: Context, callback: Callback)"))
    override fun getUniqueId(context: Context): String? {
        return null
    }

}

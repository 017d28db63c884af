/*
 * Reads the system's Android id only when the options enable it; otherwise it logs a warning and
 * gives null so the chain can try another source.
 */
package com.fenvabex.auid.idprovider

import android.content.Context
import android.provider.Settings
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class AndroidIdProvider(
    private val options: Options
) : HardwareIdProvider() {

    override fun getUniqueId(context: Context): String? {
        if (!options.enableAndroidID) {
            AuidLog.w("Android id is disabled.")
            return null
        }
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
}

/*
 * Reads the device IMEI and keeps it in imeiCode for later calls. On Android O and above it falls
 * back to the MEID when no IMEI is given.
 */
package com.fenvabex.auid.idprovider

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import com.fenvabex.auid.Options
import com.fenvabex.auid.utils.AuidLog

class ImeiIdProvider(
    private val option: Options
) : HardwareIdProvider() {

    private var imeiCode: String? = null

    override fun getUniqueId(context: Context): String? {
        if (!option.enableIMEI) {
            AuidLog.w("IMEI is disabled.")
            return null
        }
        // The checks run in order: option off, then Android Q or newer, then missing
        // READ_PHONE_STATE on M and newer. Each returns null before TelephonyManager is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AuidLog.w("IMEI is not available on Android ${Build.VERSION.SDK_INT}.")
            return null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
            AuidLog.w("IMEI get failed by no permission.")
            return null
        }
        // A null result is not remembered, so the next call queries TelephonyManager again.
        imeiCode ?: run {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imeiCode = manager.imei
                if (imeiCode == null){
                    imeiCode = manager.meid
                }
            } else {
                // Below O only the deprecated deviceId call is available.
                @Suppress("DEPRECATION")
                imeiCode = manager.deviceId
            }
            AuidLog.d("IMEI get success.")
        }
        return imeiCode
    }
}

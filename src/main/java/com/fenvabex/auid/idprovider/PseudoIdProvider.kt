package com.fenvabex.auid.idprovider

import android.content.Context
import android.os.Build
import java.util.UUID

class PseudoIdProvider : HardwareIdProvider() {

    /**
     * Derived from the device's Build fields alone, so every call on a device gives the same id.
     */
    override fun getUniqueId(context: Context): String {
        val fields = listOf(
            Build.BOARD, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER,
            Build.MODEL, Build.PRODUCT, Build.FINGERPRINT
        ).joinToString("/")
        return UUID.nameUUIDFromBytes(fields.toByteArray()).toString()
    }
}

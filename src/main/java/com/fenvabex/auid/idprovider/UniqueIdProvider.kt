package com.fenvabex.auid.idprovider

import android.content.Context

interface UniqueIdProvider {
    /**
     * The id, or null when this source has none.
     */
    fun getUniqueId(context: Context): String?
}

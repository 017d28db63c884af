package com.fenvabex.auid.openid

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.UUID

/**
 * Shares this app's open id with the other apps that bind to it for fenvabex.android.OPEN_ID:
 * transaction 100 answers the stored id, or "" when there is none.
 */
class OpenIdService : Service() {

    companion object {
        private const val PREFS_NAME = "fenvabex_open_id"
        private const val KEY_OPEN_ID = "open_id"
        internal const val CODE_GET_OPEN_ID = 100

        fun getOpenId(context: Context): String? {
            return prefs(context).getString(KEY_OPEN_ID, null)
        }

        /**
         * Makes a new open id, stores it and returns it.
         */
        fun storeId(context: Context): String {
            val openId = UUID.randomUUID().toString()
            storeId(context, openId)
            return openId
        }

        fun storeId(context: Context, openId: String) {
            prefs(context).edit().putString(KEY_OPEN_ID, openId).apply()
        }

        private fun prefs(context: Context) =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == CODE_GET_OPEN_ID) {
                reply?.writeString(getOpenId(this@OpenIdService) ?: "")
                return true
            }
            return super.onTransact(code, data, reply, flags)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder
}

/*
 * Finds an id string for this app, first from OpenIdService and otherwise from other installed
 * services that answer the "fenvabex.android.OPEN_ID" action. It tries those services one at a
 * time, asking each for the id over a raw Binder transaction. The first non-empty reply is saved
 * locally and passed to the callback. When the stored id is missing and no candidate gives one,
 * `OpenIdService.storeId(context)` supplies it. `init` must run first, because it sets the
 * lateinit fields that `bindService` and `conn` read.
 */
package com.fenvabex.auid.openid

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ResolveInfo
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException

import com.fenvabex.auid.utils.AuidLog

object OpenIdManager {

    /**
     * Queue of candidate services. Each `bindService` call removes the head, so its size is the
     * number of components still untried.
     */
    private lateinit var matchIntents: MutableList<ResolveInfo>

    /**
     * Application context from `init`. Binding, unbinding and storage all go through it.
     */
    private lateinit var context: Context

    private lateinit var callback: OpenIdCallback

    fun init(context: Context, callback: OpenIdCallback) {
        this.callback = callback
        this.context = context.applicationContext
        val storeOpenId = OpenIdService.getOpenId(context)
        // An empty stored id counts as absent, so the service lookup runs again.
        if (storeOpenId == null || storeOpenId.isEmpty()) {
            AuidLog.d("Current component stored id is null, start get id from other service.")
            // Flag 0 adds no extra match filters. Each result carries the `serviceInfo` that
            // `bindService` uses to build an explicit component.
            matchIntents = context.packageManager.queryIntentServices(Intent("fenvabex.android.OPEN_ID"), 0)
            if (matchIntents.isNotEmpty()) {
                bindService()
            } else {
                AuidLog.d("No match open id component, generate open id by self.")
                val openId = OpenIdService.storeId(context)
                callback.onInitFinish(openId)
            }
        } else {
            AuidLog.d("Current component stored id is $storeOpenId")
            callback.onInitFinish(storeOpenId)
        }
    }

    private fun bindService() {
        // Takes the head of the queue. With three matches, the first call tries the first one and
        // leaves two.
        val component = matchIntents.removeAt(0)
        AuidLog.d("---->${component.serviceInfo.packageName}")
        val intent = Intent()
        intent.component = ComponentName(component.serviceInfo.packageName, component.serviceInfo.name)
        // If the bind fails, no connection callback follows, so the code either recurses to the
        // next candidate or falls back to `storeId` once the queue is empty.
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            AuidLog.d("Bind ${intent.component} failed.")
            context.unbindService(conn)
            if (matchIntents.isEmpty()) {
                callback.onInitFinish(OpenIdService.storeId(context))
            } else {
                bindService()
            }
        }
    }

    /**
     * One connection object is shared by every candidate. Each outcome unbinds it before trying
     * the next component or finishing.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            AuidLog.d("Component $name connected.")
            // The request parcel is sent empty; only the transaction code selects the operation.
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // A `RemoteException` is only logged. Reading continues, and a null or empty
                // result is handled below as a failure.
                service?.transact(OpenIdService.CODE_GET_OPEN_ID, data, reply, 0)
            } catch (e: RemoteException) {
                AuidLog.w("Component $name failed. ${e.message}")
            }
            // A null read becomes "", so null and empty both move on to the next candidate.
            var openId = reply.readString() ?: ""
            if (openId.isEmpty()) {
                // from other service get openId failed, start get from next.
                if (matchIntents.isEmpty()) {
                    AuidLog.d("Get open id from service failed, no next component, generate open id by self.")
                    context.unbindService(this)
                    openId = OpenIdService.storeId(context)
                    callback.onInitFinish(openId)
                } else {
                    AuidLog.d("Get open id from service failed, continue.")
                    context.unbindService(this)
                    bindService()
                }
            } else {
                AuidLog.d("Get open id from service success.$name --> $openId")
                // save openId in current component
                OpenIdService.storeId(context, openId)
                context.unbindService(this)
                callback.onInitFinish(openId)
            }
        }

        // Only logs. A disconnect does not move the queue to the next candidate.
        override fun onServiceDisconnected(name: ComponentName?) {
            AuidLog.d("Component $name disconnected.")
        }
    }


    interface OpenIdCallback {
        fun onInitFinish(openId: String)
    }

}

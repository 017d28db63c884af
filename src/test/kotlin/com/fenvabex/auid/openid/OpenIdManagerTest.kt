/*
 * Checks how OpenIdManager.init settles on an open id. It asks services that answer
 * fenvabex.android.OPEN_ID over transaction 100 and keeps an id that another app serves. When no
 * service has an id, or none can be bound, it makes a new id and stores it. bindOwnService wires
 * this app's OpenIdService into Robolectric's binding, and ownServiceAnswer reads what that
 * service hands out, so each test can check the stored id from the side other apps see.
 */
package com.fenvabex.auid.openid

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Parcel
import com.fenvabex.awaitOnMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenIdManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private val ownService = ComponentName(app, OpenIdService::class.java)

    private fun init(): String {
        var result: String? = null
        OpenIdManager.init(app, object : OpenIdManager.OpenIdCallback {
            override fun onInitFinish(openId: String) {
                result = openId
            }
        })
        // The callback may come only after main-looper work, so the looper is run until a result
        // arrives.
        awaitOnMain { result != null }
        return result!!
    }

    /** This app's own service, bound as another app would bind it. */
    private fun bindOwnService() {
        val binder = Robolectric.setupService(OpenIdService::class.java).onBind(Intent())
        // A bind to this component now returns the real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(ownService), ownService, binder
        )
    }

    private fun ownServiceAnswer(): String? {
        val reply = Parcel.obtain()
        // A fresh service instance reads the same shared preferences, so it answers whatever init
        // stored, or "" when nothing is stored.
        Robolectric.setupService(OpenIdService::class.java).onBind(Intent())
            .transact(100, Parcel.obtain(), reply, 0)
        return reply.readString()
    }

    @Test
    fun aNewIdIsMadeWhenNoServiceAnswersAndKept() {
        bindOwnService()
        // Nothing is stored yet, so the service answers the empty string.
        assertEquals("", ownServiceAnswer())

        val openId = init()
        assertTrue(openId.isNotEmpty())
        // The manifest's service was found, asked first and released.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        // A second init returns the same id rather than making a new UUID.
        assertEquals(openId, init())
        assertEquals(openId, ownServiceAnswer())
    }

    @Test
    fun aNewIdIsMadeWhenTheServiceCannotBeBound() {
        // Binding fails, so init must make an id itself and store it where getOpenId reads it.
        shadowOf(app).declareComponentUnbindable(ownService)

        val openId = init()
        assertTrue(openId.isNotEmpty())
        assertEquals(openId, OpenIdService.getOpenId(app))
    }

    @Test
    fun anIdServedByAnotherAppIsReturnedAndStored() {
        bindOwnService()
        val other = ComponentName("com.example.other", "com.example.other.IdService")
        val packageManager = shadowOf(app.packageManager)
        packageManager.addServiceIfNotPresent(other)
        // The other app's service declares the same action, so it can be found alongside this
        // app's own service.
        packageManager.addIntentFilterForService(other, IntentFilter("fenvabex.android.OPEN_ID"))
        val otherBinder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Answers a fixed id for code 100 and "" for anything else.
                reply?.writeString(if (code == 100) "other-app-id" else "")
                return true
            }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(other), other, otherBinder
        )

        assertEquals("other-app-id", init())
        // The other app's id is copied into this app's storage, so this app's service now serves
        // it too.
        assertEquals("other-app-id", OpenIdService.getOpenId(app))
        assertEquals("other-app-id", ownServiceAnswer())
    }
}

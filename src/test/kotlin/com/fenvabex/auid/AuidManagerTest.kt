/*
 * Checks under Robolectric which source AuidManager's id chain settles on for different Options,
 * using resolveUniqueId to run the chain through to its callback. Each chain test sets the
 * system's Android id so that source can answer when enabled, and tearDown releases the manager so
 * no callback carries over into the next test. Further tests show that getIdProvider hands back
 * one provider per type and refuses UNKNOWN, and that release drops the callback while the chain
 * still ends in a pseudo id.
 */
package com.fenvabex.auid

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import com.fenvabex.auid.bean.AuidInfo
import com.fenvabex.auid.bean.AuidType
import com.fenvabex.auid.idprovider.AndroidIdProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AuidManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        AuidManager.release()
    }

    private fun resolve(options: Options) = resolveUniqueId(app, options)

    private fun setAndroidId(id: String) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    @Test
    fun appSetIdEndsTheChainWhenGoogleAdIdHasNoPlayServices() {
        setAndroidId("android-1")
        val info = resolve(
            Options.Builder().enableGoogleID(true).enableGoogleSetID(true).enableAndroidID(true).build()
        )

        // The Google ad id gives nothing here (the test name puts this down to missing Play
        // Services), so the app set id answers and the enabled Android id is never reached.
        assertEquals(AuidType.GOOGLE_APP_SET_ID, info.type)
        assertTrue(info.id.isNotEmpty())
        // Holds even though resolveUniqueId has already called release, so release leaves the
        // stored id in place.
        assertTrue(AuidManager.isUniqueIdInitialized())
        assertEquals(info, AuidManager.getUniqueIdInfo())
    }

    @Test
    fun androidIdEndsTheChainOnlyWhenEnabled() {
        setAndroidId("android-2")
        assertEquals(
            AuidInfo("android-2", AuidType.ANDROID_ID),
            resolve(Options.Builder().enableAndroidID(true).build())
        )

        // With no source enabled the chain falls back to the pseudo id, which differs from the
        // Android id set above.
        val pseudo = resolve(Options.Builder().build())
        assertEquals(AuidType.PSEUDO_ID, pseudo.type)
        assertNotEquals("android-2", pseudo.id)
        // A second run gives an equal result, since the pseudo id is built from Build fields
        // alone.
        assertEquals(pseudo, resolve(Options.Builder().build()))
    }

    @Test
    fun imeiAnswersBelowQOnlyWithThePhoneStatePermission() {
        setAndroidId("android-3")
        val sdk = Build.VERSION.SDK_INT
        // Forces SDK_INT to P, below Q, so the IMEI source is tried; the finally block restores
        // the real level for the assertion after it and for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            shadowOf(telephony).setImei("861234567890123")
            val options = Options.Builder().enableIMEI(true).enableAndroidID(true).build()

            shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
            // Without READ_PHONE_STATE the IMEI source gives nothing, and the enabled Android id
            // answers instead.
            assertEquals(AuidType.ANDROID_ID, resolve(options).type)

            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            assertEquals(AuidInfo("861234567890123", AuidType.IMEI), resolve(options))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // From Q on the IMEI source gives nothing, granted or not.
        assertEquals(
            AuidType.ANDROID_ID,
            resolve(Options.Builder().enableIMEI(true).enableAndroidID(true).build()).type
        )
    }

    @Test
    fun getIdProviderHandsOutTheProviderOfATypeAndRefusesUnknown() {
        AuidManager.setContext(app).setOptions(Options.Builder().build())
        val provider: AndroidIdProvider = AuidManager.getIdProvider(AuidType.ANDROID_ID)
        // A second lookup returns the very same object, so the manager keeps one provider per
        // type.
        assertSame(provider, AuidManager.getIdProvider<AndroidIdProvider>(AuidType.ANDROID_ID))
        try {
            // The test expects IllegalArgumentException here; reaching the next line fails it.
            AuidManager.getIdProvider<AndroidIdProvider>(AuidType.UNKNOWN)
            throw AssertionError("UNKNOWN has no provider")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun releaseDropsTheCallbacks() {
        var calls = 0
        AuidManager.setContext(app)
            .setOptions(Options.Builder().build())
            .setCallback(object : AuidManager.Callback {
                override fun onIdFinish(idInfo: AuidInfo) {
                    calls++
                }
            })
        // Released before initUniqueId, so the callback set above must never be called.
        AuidManager.release()

        AuidManager.initUniqueId()
        // Runs any work posted to the main looper; the id still ends as a pseudo id, yet calls
        // stays 0.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AuidType.PSEUDO_ID, AuidManager.getUniqueIdInfo().type)
        assertEquals(0, calls)
    }
}

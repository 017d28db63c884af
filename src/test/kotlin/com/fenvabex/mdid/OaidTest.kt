/*
 * Checks that no OAID comes out when the MSA licence is refused. MdidAdapter.init reports error
 * -3, and a second call reports the same. An id chain with OAID and Android id both enabled
 * settles on the Android id, on two runs in a row. The host property points HTTP requests at a
 * CertApiServer that answers 404 to everything. tearDown releases AuidManager, stops the server
 * and clears the property.
 */
package com.fenvabex.mdid

import android.app.Application
import android.provider.Settings
import com.fenvabex.auid.AuidManager
import com.fenvabex.auid.resolveUniqueId
import com.fenvabex.auid.Options
import com.fenvabex.auid.bean.AuidType
import com.fenvabex.awaitOnMain
import com.fenvabex.mdidsupport.MdidSupport
import com.fenvabex.network.http.HttpUtils
import com.fenvabex.stubs.CertApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The OAID behind the MSA licence check, which both stand-ins refuse. */
@RunWith(RobolectricTestRunner::class)
class OaidTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private val server = CertApiServer(0)

    @After
    fun tearDown() {
        AuidManager.release()
        server.stop()
        System.clearProperty(HttpUtils.HOST_PROPERTY)
    }

    private fun mdidInit(): String {
        var result: String? = null
        MdidAdapter.init(app, object : MdidAdapter.Callback {
            override fun onSupport(oaid: String) {
                result = oaid
            }

            override fun onError(errorCode: Int) {
                result = "error $errorCode"
            }
        })
        awaitOnMain { result != null }
        return result!!
    }

    @Test
    fun refusedLicenceGivesNoOaidAndTheChainMovesOn() {
        MdidAdapter.initLib()
        System.setProperty(HttpUtils.HOST_PROPERTY, server.host())
        assertEquals("error -3", mdidInit())
        // A repeated init reports the same error.
        assertEquals("error -3", mdidInit())

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id")
        val options = Options.Builder().enableOAID(true).enableAndroidID(true).build()
        // The enabled OAID source gives nothing, so the chain moves on to the Android id set just
        // above.
        assertEquals(AuidType.ANDROID_ID, resolveUniqueId(app, options).type)
        assertEquals(AuidType.ANDROID_ID, resolveUniqueId(app, options).type)
        // After the refusals, MdidAdapter's oaid is the empty string.
        assertEquals("", MdidAdapter.oaid)
    }

    @Test
    fun mdidSupportFindsNoOaid() {
        MdidSupport.init(app)
        // MdidSupport also finds nothing, and getOaid gives null.
        assertNull(MdidSupport.getOaid())
    }
}

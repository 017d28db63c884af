package com.fenvabex.mdid

import android.app.Application
import android.provider.Settings
import com.bun.miitmdid.core.MdidSdkHelper
import com.fenvabex.auid.AuidManager
import com.fenvabex.auid.resolveUniqueId
import com.fenvabex.auid.Options
import com.fenvabex.auid.bean.AuidInfo
import com.fenvabex.auid.bean.AuidType
import com.fenvabex.awaitOnMain
import com.fenvabex.mdidsupport.MdidSupport
import com.fenvabex.network.http.HttpUtils
import com.fenvabex.stubs.CertApiServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OaidTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private val certificates = ConcurrentHashMap<String, String>()

    private val server = CertApiServer(0, certificates)

    @After
    fun tearDown() {
        AuidManager.release()
        server.stop()
        System.clearProperty(HttpUtils.HOST_PROPERTY)
    }

    private fun deviceOaid(): String {
        var oaid = ""
        MdidSdkHelper.InitSdk(app, false) { oaid = it.oaid }
        return oaid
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

    private fun resolve(options: Options) = resolveUniqueId(app, options)

    @Test
    fun initLibLoadsTheNativeLibrary() {
        MdidAdapter.initLib()
    }

    @Test
    fun oaidFailsWithoutACertificateAndIsRetriedUntilServed() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id")
        val options = Options.Builder().enableOAID(true).enableAndroidID(true).build()

        val noServer = CertApiServer(0, certificates).also { it.stop() }
        System.setProperty(HttpUtils.HOST_PROPERTY, noServer.host())
        assertEquals("error -3", mdidInit())

        System.setProperty(HttpUtils.HOST_PROPERTY, server.host())
        assertEquals("error -3", mdidInit())
        assertEquals(AuidType.ANDROID_ID, resolve(options).type)
        assertEquals(AuidType.ANDROID_ID, resolve(options).type)

        certificates[app.packageName] = File("stubs/com/fenvabex/stubs/oaid-cert.pem").readText()
        val oaid = deviceOaid()
        assertEquals(AuidInfo(oaid, AuidType.OAID), resolve(options))
        assertEquals(oaid, MdidAdapter.oaid)

        // A new provider with nothing cached gets the known OAID, without the cert API.
        server.stop()
        assertEquals(AuidInfo(oaid, AuidType.OAID), resolve(options))
        assertEquals(oaid, mdidInit())
    }

    @Test
    fun mdidSupportReadsTheDeviceOaid() {
        MdidSupport.init(app)
        assertTrue(MdidSupport.getOaid().isNotEmpty())
        assertEquals(deviceOaid(), MdidSupport.getOaid())
    }
}

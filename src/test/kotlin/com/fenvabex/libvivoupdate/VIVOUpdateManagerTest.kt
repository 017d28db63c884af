/*
 * Checks VIVOUpdateManager.checkVersion against a local VivoGatewayServer, built with the secret
 * gateway-secret and a map from this app's package to 5. setUp points every HttpUtils request at
 * that server through the host property. tearDown stops the server and clears the property so no
 * other test is redirected. Tests vary the app's VIVO_UPDATE_APP_SECRET meta-data and the
 * installed game center's version, then check whether a vivogame link is started or which message
 * gets logged.
 */
package com.fenvabex.libvivoupdate

import android.app.Application
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import com.fenvabex.awaitOnMain
import com.fenvabex.network.http.HttpUtils
import com.fenvabex.stubs.VivoGatewayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VIVOUpdateManagerTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private lateinit var gateway: VivoGatewayServer

    @Before
    fun setUp() {
        gateway = VivoGatewayServer(0, "gateway-secret", mapOf(app.packageName to 5L))
        System.setProperty(HttpUtils.HOST_PROPERTY, gateway.host())
    }

    @After
    fun tearDown() {
        gateway.stop()
        System.clearProperty(HttpUtils.HOST_PROPERTY)
    }

    private fun setAppSecret(secret: String) {
        // Replaces the app's meta-data with a Bundle holding only the secret.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("VIVO_UPDATE_APP_SECRET", secret) }
    }

    private fun installGameCenter(versionCode: Int) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.vivo.game"
            this.versionCode = versionCode
        })
    }

    private fun checkVersionUntilLogged(message: String) {
        VIVOUpdateManager(app).checkVersion()
        // checkVersion answers asynchronously, so the main looper runs until a log line contains
        // the expected message.
        awaitOnMain { ShadowLog.getLogs().any { it.msg.contains(message) } }
    }

    @Test
    fun aHigherOnlineVersionOpensTheGameCenter() {
        setAppSecret("gateway-secret")
        // 3630 is accepted, while the next test expects 3629 to count as not installed.
        installGameCenter(3630)

        VIVOUpdateManager(app).checkVersion()
        // Waits until some activity is started, then reads its URI.
        awaitOnMain { shadowOf(app).peekNextStartedActivity() != null }

        val uri: Uri = shadowOf(app).nextStartedActivity.data!!
        assertEquals("vivogame", uri.scheme)
        assertEquals("game.vivo.com", uri.authority)
        assertEquals(app.packageName, uri.getQueryParameter("pkgName"))
        // Only the token's presence is checked, since the test does not fix its value.
        assertTrue(uri.getQueryParameter("downloadToken")!!.isNotEmpty())
    }

    @Test
    fun nothingStartsWithoutARecentGameCenter() {
        setAppSecret("gateway-secret")
        // With no game center installed at all, the same message is logged.
        checkVersionUntilLogged("game center not install")

        installGameCenter(3629)
        // Clears the first run's log so the second wait cannot match the old message.
        ShadowLog.clear()
        checkVersionUntilLogged("game center not install")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aWrongSecretGetsTheGatewaysErrorCodeAndNothingStarts() {
        setAppSecret("another-secret")
        installGameCenter(3630)

        // The log must carry the gateway's sign-error code right after the failure prefix.
        checkVersionUntilLogged("check version failed:" + VivoGatewayServer.CODE_SIGN_ERROR)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}

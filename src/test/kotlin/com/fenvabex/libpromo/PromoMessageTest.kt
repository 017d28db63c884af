/*
 * Checks LocalBroadcastReceiverManager end to end. Messages from sendMessage reach added listeners
 * on the main looper, and they stop after a listener is removed or the receiver unregistered.
 * Broadcasts from an app lacking the permission are refused. Package install and removal
 * broadcasts reach package-change listeners. registeredManager calls PromoteSDK.init first, since
 * PromoteSDK keeps the context that messages are sent from. tearDown unregisters the shared
 * manager so no receiver outlives a test.
 */
package com.fenvabex.libpromo

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.fenvabex.libpromo.receiver.LocalBroadcastReceiver
import com.fenvabex.libpromo.receiver.LocalBroadcastReceiverManager
import java.io.Serializable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PromoMessageTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    private class Recorder : IPromoteMessageListener {
        // Records each call in order, so a test can compare the whole sequence at once.
        val received = mutableListOf<Pair<Int, Serializable?>>()

        override fun onReceived(action: Int, data: Serializable?) {
            received.add(action to data)
        }
    }

    /** Starts the promo part as an app does and registers its receiver. */
    private fun registeredManager(): LocalBroadcastReceiverManager {
        PromoteSDK.init(app, true)
        return LocalBroadcastReceiverManager.getInstance().apply { registerLocalBroadcast(app) }
    }

    @After
    fun tearDown() {
        LocalBroadcastReceiverManager.getInstance().unregisterLocalBroadcast(app)
    }

    @Test
    fun messagesReachAddedListenersUntilRemovedOrUnregistered() {
        val manager = registeredManager()
        val kept = Recorder()
        val removed = Recorder()
        manager.addPromoteMessageListener(kept)
        manager.addPromoteMessageListener(removed)
        // Removed before any message is sent, so it must receive nothing.
        manager.removePromoteMessageListener(removed)

        // The list must arrive equal to what was sent, paired with action 3.
        manager.sendMessage(3, arrayListOf("com.example.game", 7))
        // Delivery happens on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(3 to arrayListOf("com.example.game", 7)), kept.received)
        assertEquals(0, removed.received.size)

        manager.unregisterLocalBroadcast(app)
        // Sent after unregistering, so it must not arrive, and the count stays at 1.
        manager.sendMessage(4, "after")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, kept.received.size)
    }

    @Test
    fun messagesFromAnAppWithoutThePermissionAreRefused() {
        val manager = registeredManager()
        val recorder = Recorder()
        manager.addPromoteMessageListener(recorder)
        // Installed with no permissions, so a broadcast from its package context lacks the one the
        // receiver requires.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.other" })
        // Uses the receiver's own action with the action and data extras, so the sender's missing
        // permission is the only reason for the refusal.
        val intent = Intent(LocalBroadcastReceiver.ACTION_PROMOTE, Uri.parse("package://"))
            .putExtra("action", 5).putExtra("data", "foreign")

        app.createPackageContext("com.example.other", 0).sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, recorder.received.size)
    }

    @Test
    fun installedAndRemovedPackagesReachPackageChangeListeners() {
        val manager = registeredManager()
        val changes = mutableListOf<Pair<String, String>>()
        manager.addPackageChangeListener(object : IPackageChangeListener {
            override fun onPackageChanged(action: String, packageName: String) {
                changes.add(action to packageName)
            }
        })

        // The package name follows "package:" in the data URI, and the listener receives it as
        // packageName.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")))
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old")))
        shadowOf(Looper.getMainLooper()).idle()
        // Both changes arrive in the order they were sent, each with its intent action.
        assertEquals(
            listOf(
                Intent.ACTION_PACKAGE_ADDED to "com.example.game",
                Intent.ACTION_PACKAGE_REMOVED to "com.example.old"
            ),
            changes
        )
    }
}

package com.fenvabex.libpromo

import android.app.Application
import android.os.Looper
import com.fenvabex.libpromo.receiver.LocalBroadcastReceiverManager
import java.io.Serializable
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
        val received = mutableListOf<Pair<Int, Serializable?>>()

        override fun onReceived(action: Int, data: Serializable?) {
            received.add(action to data)
        }
    }

    @Test
    fun messagesReachAddedListenersUntilRemovedOrUnregistered() {
        PromoteSDK.init(app, true)
        val manager = LocalBroadcastReceiverManager.getInstance()
        manager.registerLocalBroadcast(app)
        val kept = Recorder()
        val removed = Recorder()
        manager.addPromoteMessageListener(kept)
        manager.addPromoteMessageListener(removed)
        manager.removePromoteMessageListener(removed)

        manager.sendMessage(3, arrayListOf("com.example.game", 7))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(3 to arrayListOf("com.example.game", 7)), kept.received)
        assertEquals(0, removed.received.size)

        manager.unregisterLocalBroadcast(app)
        manager.sendMessage(4, "after")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, kept.received.size)
    }
}

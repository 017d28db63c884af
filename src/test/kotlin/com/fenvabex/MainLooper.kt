package com.fenvabex

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until done() holds, as the app's main thread would while answers come
 * from other threads.
 */
fun awaitOnMain(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting on the main looper." }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/*
 * Checks InterfaceNetworkMonitor, which is given a lambda that reads the current address set and a
 * 5 ms interval. awaitAvailable must wait until the set is non-empty. awaitChange must finish only
 * when an address appears that was not there before; losing one is not enough.
 */
package com.solrifen.escaperope.shared.network

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class InterfaceNetworkMonitorTest {
    @Test
    fun `waits for an address to come up, and only an added address is a change`() = runBlocking {
        // The timeout turns a hang in either wait into a failure after five seconds.
        withTimeout(5.seconds) {
            var addresses = emptySet<String>()
            // The lambda reads the local variable on each call, so reassigning addresses below is
            // exactly what the monitor sees.
            val monitor = InterfaceNetworkMonitor({ addresses }, 5.milliseconds, Dispatchers.Unconfined)
            val available = async { monitor.awaitAvailable() }
            delay(30.milliseconds)
            // After 30 ms, several 5 ms intervals, the wait is still open because the set is
            // empty.
            assertFalse(available.isCompleted)
            addresses = setOf("eth0 10.0.0.2", "wlan0 10.0.1.2")
            available.await()
            val changed = async { monitor.awaitChange() }
            delay(30.milliseconds)
            // Dropping wlan0 only removes an address, which must not end awaitChange.
            addresses = setOf("eth0 10.0.0.2")
            delay(30.milliseconds)
            assertFalse(changed.isCompleted)
            // eth1 is new, so this set completes the wait.
            addresses = setOf("eth0 10.0.0.2", "eth1 10.0.2.2")
            changed.await()
        }
    }
}

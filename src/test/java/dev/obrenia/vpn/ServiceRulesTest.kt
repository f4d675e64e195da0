/*
 * Robolectric tests of service phases that must hold past the twelve-second connect deadline, and
 * of reconfiguring. Unchanged settings keep the tunnel, and an interface Android rejects leaves
 * the old interface, tunnel and saved routing in place.
 */
package dev.obrenia.vpn

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {
    private var rig: VpnRig? = null

    /**
     * Keeps the rig so that tearDown can close it even when a test fails, and lets a test shorten
     * the server's idle time.
     */
    private fun rig(idleMillis: Long = 60_000) = VpnRig(idleMillis).also { rig = it }

    @After
    fun tearDown() {
        rig?.close()
    }

    @Test
    fun anAdmissionRefusalOutlastsTheConnectDeadline() {
        val rig = rig()
        // The registry key ending in 2 ends in DEVICE_LIMIT rather than a connection.
        rig.store(key = "demo0key" + "0".repeat(63) + "2")
        rig.start()
        rig.pumpUntil { rig.phase == VpnPhase.DEVICE_LIMIT }
        rig.pump(13_000)
        assertEquals(VpnPhase.DEVICE_LIMIT, rig.phase)
    }

    @Test
    fun anIdleSessionStaysDormantPastTheDeadlineAndWakesOnTraffic() {
        // A 300 ms server idle time makes the session go DORMANT soon after connecting.
        val rig = rig(idleMillis = 300)
        rig.connect()
        rig.pumpUntil { rig.phase == VpnPhase.DORMANT }
        rig.pump(13_000)
        assertEquals(VpnPhase.DORMANT, rig.phase)
        rig.device().send(packet(tcp = true))
        rig.pumpUntil { rig.phase == VpnPhase.CONNECTED }
    }

    @Test
    fun reconfiguringWithUnchangedSettingsKeepsTheTunnel() {
        val rig = rig()
        val tunnel = rig.connect().tunnel
        rig.send(RECONFIGURE)
        rig.pump(1_000)
        assertSame(tunnel, rig.service.tunnel)
        assertEquals(VpnPhase.CONNECTED, rig.phase)
    }

    @Test
    fun aRejectedInterfaceKeepsTheOldOne() {
        val rig = rig()
        val tunnel = rig.connect().tunnel
        val tun = rig.tun()
        // An INCLUDE set with no installed app gets no interface.
        rig.store(routing = AppRouting(RoutingMode.INCLUDE, included = setOf("not.installed")))
        rig.send(RECONFIGURE)
        rig.pump(1_000)
        assertEquals("Android отклонил настройки VPN", ObreniaVpnService.state.lastFailure)
        assertNotEquals(0L, ObreniaVpnService.state.rejectedAt)
        assertSame(tun, rig.tun())
        assertSame(tunnel, rig.service.tunnel)
        assertEquals(VpnPhase.CONNECTED, rig.phase)
        // The rejected routing is not kept: the saved profile is back to EXCLUDE.
        assertEquals(RoutingMode.EXCLUDE, VpnProfileStore(rig.context).loadProfile().routing.mode)
    }
}

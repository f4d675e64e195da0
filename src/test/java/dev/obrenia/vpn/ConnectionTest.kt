/*
 * Runs ObreniaVpnService through VpnRig against the local server stub and follows its phases and
 * notification text. The tests cover connecting, giving up when nothing listens, disconnecting,
 * and moving to a new tunnel when the protocol changes.
 */
package dev.obrenia.vpn

import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private lateinit var rig: VpnRig

    @Before
    fun setUp() {
        rig = VpnRig()
    }

    @After
    fun tearDown() = rig.close()

    @Test
    fun connectingEndsConnectedInTheNotification() {
        rig.store()
        rig.start()
        assertEquals("Соединяем. Устанавливаем связь с VPN", rig.notificationText())
        rig.pumpUntil { rig.phase == VpnPhase.CONNECTED }
        assertEquals("VPN подключён", rig.notificationText())
    }

    @Test
    fun withNoServerItIsUnreachableAfterTwelveSeconds() {
        // Opening and closing a ServerSocket on port 0 gives a free local port with no listener,
        // so the video endpoint cannot be reached.
        rig.store(video = ServerSocket(0).use { it.localPort })
        rig.start()
        // The deadline lies between these checks: still CONNECTING at 11 s, UNREACHABLE by 12.5 s.
        rig.pump(11_000)
        assertEquals(VpnPhase.CONNECTING, rig.phase)
        rig.pump(1_500)
        assertEquals(VpnPhase.UNREACHABLE, rig.phase)
        assertEquals("Не удалось подключиться. Проверь подключение к интернету", rig.notificationText())
    }

    @Test
    fun disconnectingEndsOff() {
        val tunnel = checkNotNull(rig.connect().tunnel)
        rig.send(DISCONNECT)
        rig.pumpUntil { rig.phase == VpnPhase.OFF }
        assertTrue(shadowOf(rig.service).isStoppedBySelf)
        // The tunnel captured before disconnecting must be shut down as well, not only the service
        // stopped.
        assertFalse(tunnel.ready())
    }

    @Test
    fun changingTheProtocolSwitchesToANewTunnel() = vpnServer().use { angora ->
        rig.store(legacy = angora.port)
        rig.start()
        rig.pumpUntil { rig.phase == VpnPhase.CONNECTED }
        val old = checkNotNull(rig.service.tunnel)
        // Only the new protocol's endpoint answers from now on.
        rig.server.close()
        rig.store(transport = VpnTransport.LEGACY, legacy = angora.port)
        rig.send(RECONFIGURE)
        // RECONFIGURE with a changed transport enters SWITCHING synchronously, before any pumping.
        assertEquals(VpnPhase.SWITCHING, rig.phase)
        rig.pumpUntil { rig.phase == VpnPhase.CONNECTED }
        assertNotSame(old, rig.service.tunnel)
        assertFalse(old.ready())
    }
}

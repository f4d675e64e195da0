/*
 * Robolectric tests that tamper with the stored encrypted key through raw SharedPreferences, and
 * that start the service with INCLUDE sets to see which apps reach the VPN builder stub.
 */
package dev.obrenia.vpn

import android.content.Context
import dev.obrenia.vpn.stubs.DeviceStandIns
import dev.obrenia.vpn.stubs.Host
import dev.obrenia.vpn.stubs.ShadowVpnBuilder
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stored key's rules and the service's choice of apps for the VPN interface. */
@RunWith(RobolectricTestRunner::class)
class VpnRulesTest {
    private val key = "Ab3_-".repeat(16)
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vpn_profile_v1", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        DeviceStandIns.install()
        ObreniaVpnService.state = VpnState()
    }

    @Test
    fun storedKeyIsRefusedWhenAlteredOrMissizedAndGoneWhenForgotten() {
        val store = VpnProfileStore(app)
        store.save(VpnProfile(), key)
        // The blob is stored as Base64; decoding it lets the test flip a bit or truncate it and
        // then store it back.
        val blob = Base64.getDecoder().decode(prefs.getString("encrypted_psk", null))
        fun storeBlob(bytes: ByteArray) = prefs.edit().putString("encrypted_psk", Base64.getEncoder().encodeToString(bytes)).commit()

        // Flipping one bit of byte 20 must make decryption fail; the test leaves the exception
        // type open.
        storeBlob(blob.copyOf().also { it[20] = (it[20].toInt() xor 1).toByte() })
        assertThrows(Exception::class.java) { store.loadPsk() }
        // A blob cut to 91 bytes must give IllegalArgumentException specifically.
        storeBlob(blob.copyOf(91))
        assertThrows(IllegalArgumentException::class.java) { store.loadPsk() }
        // The original bytes decrypt again, so both refusals came from the tampering alone.
        storeBlob(blob)
        assertEquals(key, store.loadPsk())

        store.forgetPsk()
        assertNull(store.loadPsk())
    }

    @Test
    fun establishSkipsUninstalledApps() {
        Host.installApp("com.example.installed", "Installed")
        startService(setOf("com.example.installed", "com.example.missing"))
        // ShadowVpnBuilder records the established builder, whose allowed set holds only the
        // installed app.
        assertEquals(setOf("com.example.installed"), ShadowVpnBuilder.established?.allowed)
        // Without a tunnel engine the phase is BLOCKED; with one, CONNECTING or later.
        assertNotEquals(VpnPhase.FAILED, ObreniaVpnService.state.phase)
    }

    @Test
    fun establishRefusesAnIncludeSetWithNoInstalledApp() {
        startService(setOf("com.example.missing"))
        // With no installed app in the INCLUDE set, no interface is established at all and the
        // phase is FAILED.
        assertNull(ShadowVpnBuilder.established)
        assertEquals(VpnPhase.FAILED, ObreniaVpnService.state.phase)
    }

    private fun startService(included: Set<String>) {
        VpnProfileStore(app).save(VpnProfile(routing = AppRouting(RoutingMode.INCLUDE, included)), key)
        Robolectric.buildService(ObreniaVpnService::class.java).create().startCommand(0, 1)
    }
}

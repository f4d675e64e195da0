package dev.obrenia.vpn

import dev.obrenia.vpn.stubs.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private lateinit var rig: VpnRig

    @Before
    fun setUp() {
        rig = VpnRig()
    }

    @After
    fun tearDown() = rig.close()

    private fun screen() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun anUnknownKeyShowsItsPhaseAndTheKeysButton() {
        rig.store(key = "unknown0" + "0".repeat(63) + "1")
        rig.start()
        rig.pumpUntil { rig.phase == VpnPhase.INVALID_SUBSCRIPTION }
        val texts = Host.texts(screen())
        assertTrue("Подписка недействительна" in texts)
        assertTrue("Открыть «Мои ключи»" in texts)
    }

    @Test
    fun theSiteCheckEndsInItsSummaryAndIsKept() {
        rig.connect()
        // The first connection checks the sites by itself.
        rig.pumpUntil { ObreniaVpnService.siteCheck.date != 0L }
        val kept = VpnCheckHistory(rig.context).load()
        assertEquals(getCheckedSites().toSet(), kept.results.keys)
        val answered = kept.answered
        val summary = if (answered == 0) "× 0 из 5 ответили" else if (kept.allFast) "✓ 5 из 5 ответили" else "▲ $answered из 5 ответили"
        assertTrue(summary in Host.texts(screen()))
    }

    @Test
    fun detailsShowTheTrafficCounters() {
        rig.connect()
        rig.device().send(packet(tcp = true))
        rig.device().send(packet(tcp = false))
        rig.pumpUntil { ObreniaVpnService.state.dnsReplies == 1L }
        assertNotNull(rig.device().receive(1000))
        val activity = screen()
        Host.tap(activity, "Детали")
        val report = Host.texts(activity).joinToString("\n")
        listOf("TCP-потоки: 1", "Ответы DNS: 1", "Очередь UDP в TUN: 256 пакетов", "Поставлено в очередь: 1",
            "Отброшено при заполнении: 0").forEach { assertTrue(report, it in report) }
    }
}

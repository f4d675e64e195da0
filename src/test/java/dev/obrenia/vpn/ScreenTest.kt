/*
 * Robolectric tests that run the service through VpnRig and then build MainActivity to check what
 * it shows. They cover a refused key's phase, a kept site-check summary, the consent flow when
 * connecting from the screen, a rejected change that survives a rotation with a single toast, and
 * the traffic counters in the details.
 */
package dev.obrenia.vpn

import dev.obrenia.vpn.stubs.Host
import dev.obrenia.vpn.stubs.Registry
import dev.obrenia.vpn.stubs.WebService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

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
        // A key valid in form but not listed in the registry, so the server refuses the
        // subscription.
        rig.store(key = "unknown0" + "0".repeat(63) + "1")
        rig.start()
        rig.pumpUntil { rig.phase == VpnPhase.INVALID_SUBSCRIPTION }
        val texts = Host.texts(screen())
        assertTrue("Подписка недействительна" in texts)
        assertTrue("Открыть «Мои ключи»" in texts)
    }

    @Test
    fun theSiteCheckEndsInItsSummaryAndIsKept() {
        // The checked sites are this machine (stubs/hosts), answering on 443.
        val sites = WebService(Registry(File("stubs/registry.tsv")), File("stubs/update.json")).apply { start() }
        try {
            rig.connect()
            // The first connection checks the sites by itself.
            rig.pumpUntil { ObreniaVpnService.siteCheck.date != 0L }
        } finally {
            sites.close()
        }
        // VpnCheckHistory keeps the check, so a screen built afterwards shows its summary.
        val kept = VpnCheckHistory(rig.context).load()
        assertEquals(checkedSites.toSet(), kept.results.keys)
        assertTrue(kept.allFast)
        assertTrue("✓ 5 из 5 ответили" in Host.texts(screen()))
    }

    @Test
    fun connectingAsksForAKeyAndConsentThenConnects() {
        Host.reset()
        val endpoint = "127.0.0.1:${rig.server.port}"
        // The profile is saved with no key, so the first tap on Подключить asks for one.
        VpnProfileStore(rig.context).saveProfile(VpnProfile(VpnTransport.VIDEO, endpoint, endpoint, AppRouting(RoutingMode.EXCLUDE)))
        val activity = screen()
        Host.tap(activity, "Подключить")
        Host.type(KEY)
        Host.tap(activity, "Подключить")
        // Refusing consent shows the error and a retry button; allowing it on the retry lets the
        // service connect.
        Host.answerVpnConsent(activity, allow = false)
        assertTrue("Android не разрешил VPN" in Host.texts(activity))
        Host.tap(activity, "Попробовать снова")
        Host.answerVpnConsent(activity, allow = true)
        Host.pumpUntil("VPN подключён") { "VPN подключён" in Host.texts(activity) }
        Host.tap(activity, "Отключить")
        Host.pumpUntil("VPN выключен") { "VPN выключен" in Host.texts(activity) }
    }

    @Test
    fun aRejectedChangeIsHandledOnceAcrossARotation() {
        rig.connect()
        // The screen exists before the rejection, so recreate stands for a rotation. A toast count
        // of one shows that the new activity does not report the rejection again.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // An INCLUDE set naming no installed app makes Android reject the interface.
        rig.store(routing = AppRouting(RoutingMode.INCLUDE, included = setOf("not.installed")))
        rig.send(RECONFIGURE)
        rig.pump(1_000)
        assertEquals("Android не применил новые настройки VPN", ShadowToast.getTextOfLatestToast())
        screen.recreate()
        rig.pump(1_000)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun detailsShowTheTrafficCounters() {
        rig.connect()
        // A TCP SYN and a DNS query go into the TUN device. Waiting for one DNS reply and reading
        // it back lets the counters settle before the details are read.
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

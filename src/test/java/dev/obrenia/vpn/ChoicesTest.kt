/*
 * Robolectric tests of the main screen's choices: which apps go through or around the VPN, which
 * protocol is used, and how the saved profile reads back. Each test starts from a fresh VpnState
 * and three apps installed through the Host stub. It drives MainActivity by tapping visible texts
 * and checks both the screen and what VpnProfileStore saved.
 */
package dev.obrenia.vpn

import android.content.Context
import dev.obrenia.vpn.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChoicesTest {
    private lateinit var activity: MainActivity

    @Before
    fun open() {
        // The state is a static field of the service, so it is reset before each test to keep
        // phases from leaking between tests.
        ObreniaVpnService.state = VpnState()
        Host.installApp("com.android.chrome", "Chrome")
        Host.installApp("org.telegram.messenger", "Telegram")
        Host.installApp("ru.sberbankmobile", "СберБанк")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun opensOnTheMainScreen() {
        val shown = Host.texts(activity)
        listOf(
            "VPN выключен", "Трафик идёт через обычную сеть", "Проверок ещё не было", "Проверить VPN", "Протокол",
            "Siamese", "Angora", "Через VPN · Chrome", "Ввести ключ", "Подключить",
        ).forEach { assertTrue(it, it in shown) }
    }

    @Test
    fun choosingApps() {
        Host.tap(activity, "Приложения")
        // Chrome is the only app selected at first, as the main screen's «Через VPN · Chrome»
        // shows. Tapping it leaves nothing selected, so Apply is refused with a hint.
        Host.tap(activity, "Chrome")
        Host.tap(activity, "Применить")
        assertTrue("Отметь хотя бы одно установленное приложение" in Host.texts(activity))
        // In INCLUDE mode Telegram is the only recommended installed app, hence «Добавлено 1».
        Host.tap(activity, "Добавить рекомендуемые")
        assertTrue("Добавлено 1" in Host.texts(activity))
        Host.tap(activity, "Применить")
        assertEquals(setOf("org.telegram.messenger"), VpnProfileStore(activity).loadProfile().routing.included)
        assertTrue("Через VPN · Telegram" in Host.texts(activity))

        Host.tap(activity, "Приложения")
        // Switching to Напрямую edits the excluded set, and the included set keeps Telegram, as
        // the saved routing below shows.
        Host.tap(activity, "Напрямую")
        Host.tap(activity, "Добавить рекомендуемые")
        Host.tap(activity, "Показать выбранные")
        val shown = Host.texts(activity)
        assertTrue("ru.sberbankmobile" in shown && "org.telegram.messenger" !in shown)
        Host.tap(activity, "Применить")
        val routing = VpnProfileStore(activity).loadProfile().routing
        assertEquals(AppRouting(RoutingMode.EXCLUDE, setOf("org.telegram.messenger"), setOf("ru.sberbankmobile")), routing)
        assertTrue("Напрямую · СберБанк" in Host.texts(activity))
    }

    @Test
    fun choosingTheProtocol() {
        Host.tap(activity, "Angora")
        // Tapping a protocol saves it at once, with no Apply step.
        assertEquals(VpnTransport.LEGACY, VpnProfileStore(activity).loadProfile().transport)
        Host.tap(activity, "?")
        assertTrue(activity.getString(R.string.protocol_help_title) in Host.texts(activity))
    }

    @Test
    fun profileRoundTripSeedsTheLegacyApp() {
        val preferences = activity.getSharedPreferences("vpn_profile_v1", Context.MODE_PRIVATE)
        // Writes the older selectedApp key and a malformed endpoint directly. Loading must turn
        // selectedApp into the included set and fall back to the default for the bad endpoint.
        preferences.edit().putString("selectedApp", "org.telegram.messenger").putString("endpoint.video", "bad").commit()
        val store = VpnProfileStore(activity)
        assertEquals(VpnProfile(routing = AppRouting(included = setOf("org.telegram.messenger"))), store.loadProfile())
        val profile = VpnProfile(
            VpnTransport.LEGACY,
            "127.0.0.1:8443",
            "vpn.example:8080",
            AppRouting(RoutingMode.EXCLUDE, setOf("a"), setOf("b")),
        )
        store.saveProfile(profile)
        assertEquals(profile, VpnProfileStore(activity).loadProfile())
        // Saving removes the older selectedApp key.
        assertFalse(preferences.contains("selectedApp"))
    }
}

/*
 * Checks that after a key is saved, MainActivity looks up the key's name on the WebService stub,
 * shows it and stores it in the key_name preferences. A key the registry refuses must leave the
 * default label and store no name.
 */
package dev.obrenia.vpn

import android.content.Context
import android.os.Looper
import dev.obrenia.vpn.stubs.AndroidKeyStoreProvider
import dev.obrenia.vpn.stubs.DeviceStandIns
import dev.obrenia.vpn.stubs.Host
import dev.obrenia.vpn.stubs.Registry
import dev.obrenia.vpn.stubs.WebService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Key row names the key as the provider's site does (stubs/registry.tsv). */
@RunWith(RobolectricTestRunner::class)
class KeyNameTest {
    private lateinit var web: WebService

    @Before fun start() {
        DeviceStandIns.install()
        AndroidKeyStoreProvider.clear()
        ObreniaVpnService.state = VpnState()
        // The stub serves the registry file and the unmodified update manifest.
        web = WebService(Registry(File("stubs/registry.tsv")), File("stubs/update.json")).apply { start() }
    }

    @After fun stop() = web.close()

    @Test fun aSavedKeyGetsItsRegistryName() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.tap(activity, "Ключ")
        // A 72-character key of the demo0key form, which the registry names Домашний.
        Host.type("demo0key" + "0".repeat(63) + "1")
        Host.tap(activity, "Сохранить")
        Host.pumpUntil("the key's name") { "Домашний" in Host.texts(activity) }
        val prefs = activity.getSharedPreferences("key_name", Context.MODE_PRIVATE)
        // The name is also persisted under key_name's "name" entry, not only shown.
        assertEquals("Домашний", prefs.getString("name", null))
    }

    @Test fun aKeyWithNoNameKeepsTheDefaultLabel() {
        // This key is valid in form but not listed in the registry, so the lookup is refused.
        VpnProfileStore(RuntimeEnvironment.getApplication()).save(VpnProfile(), "Ab3_-".repeat(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The refusal posts nothing: wait for the lookup's thread, then for what it may have posted.
        Thread.getAllStackTraces().keys.filter { it.name == "pupupu-key-name" }.forEach { it.join(15_000) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Сохранён на устройстве" in Host.texts(activity))
        assertNull(activity.getSharedPreferences("key_name", Context.MODE_PRIVATE).getString("name", null))
    }
}

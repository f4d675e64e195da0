package dev.obrenia.vpn

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.EditText
import dev.obrenia.vpn.stubs.AndroidKeyStoreProvider
import dev.obrenia.vpn.stubs.DeviceStandIns
import dev.obrenia.vpn.stubs.Registry
import dev.obrenia.vpn.stubs.WebService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Key row names the key as the provider's site does (stubs/registry.tsv). */
@RunWith(RobolectricTestRunner::class)
class KeyNameTest {
    private lateinit var web: WebService

    @Before fun start() {
        DeviceStandIns.install()
        AndroidKeyStoreProvider.clear()
        ObreniaVpnService.state = VpnState()
        web = WebService(Registry(File("stubs/registry.tsv")), File("stubs/update.json")).apply { start() }
    }

    @After fun stop() = web.close()

    @Test fun aSavedKeyGetsItsRegistryName() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = MainActivity::class.java.getDeclaredField("screen").apply { isAccessible = true }
        val row = (screen.get(activity) as VpnScreen).keyEditor
        row.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.tree().filterIsInstance<EditText>().single()
            .setText("demo0key" + "0".repeat(63) + "1")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the key's name") { row.text("Домашний") != null }
        val prefs = activity.getSharedPreferences("key_name", Context.MODE_PRIVATE)
        assertEquals("Домашний", prefs.getString("name", null))
    }

    @Test fun aKeyWithNoNameKeepsTheDefaultLabel() {
        VpnProfileStore(RuntimeEnvironment.getApplication()).save(VpnProfile(), "Ab3_-".repeat(16))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The refusal posts nothing: wait for the lookup's thread, then for what it may have posted.
        Thread.getAllStackTraces().keys.filter { it.name == "pupupu-key-name" }.forEach { it.join(15_000) }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(activity.window.decorView.text("Сохранён на устройстве"))
        assertNull(activity.getSharedPreferences("key_name", Context.MODE_PRIVATE).getString("name", null))
    }
}

package dev.obrenia.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import dev.obrenia.vpn.stubs.AndroidKeyStoreProvider
import dev.obrenia.vpn.stubs.DeviceStandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Entering the key through the Key row: typed, scanned, and a stored key that can no longer be read. */
@RunWith(RobolectricTestRunner::class)
class KeyEntryTest {
    private val key = "Ab3_-".repeat(16)

    @Before
    fun setUp() {
        DeviceStandIns.install()
        AndroidKeyStoreProvider.clear()
        ObreniaVpnService.state = VpnState()
    }

    @Test
    fun typedKeyIsCheckedThenStoredEncrypted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(keyRow(activity))
        val input = dialogInput()
        input.setText("too-short")
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(dialog().isShowing)
        assertEquals("Проверь ключ и вставь его целиком", input.error?.toString())

        input.setText(key)
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE))
        assertFalse(dialog().isShowing)
        val stored = activity.getSharedPreferences("vpn_profile_v1", Context.MODE_PRIVATE).all
        assertNotNull(stored["encrypted_psk"])
        assertFalse(stored.values.any { it.toString().contains(key) })
        assertEquals(key, VpnProfileStore(activity).loadPsk())
        assertTrue("Сохранён на устройстве" in texts(keyRow(activity)))
    }

    @Test
    fun unreadableStoredKeyAsksForReentry() {
        VpnProfileStore(RuntimeEnvironment.getApplication()).save(VpnProfile(), key)
        AndroidKeyStoreProvider.clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("Введи ключ заново" in texts(keyRow(activity)))
    }

    @Test
    fun scannedQrFillsTheDialogOrSaysItHoldsNoKey() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        click(keyRow(activity))
        scan(activity, key)
        assertEquals(key, dialogInput().text.toString())
        assertEquals(null, dialogInput().error)

        scan(activity, "https://example.com/not-a-key")
        assertEquals("Нужен QR с ключом pupupu", dialogInput().error?.toString())
    }

    /** Taps "Сканировать QR" in the open key dialog and answers the scanner with contents. */
    private fun scan(activity: MainActivity, contents: String) {
        click(views(dialog().window!!.decorView).filterIsInstance<Button>().first { it.text == "Сканировать QR" })
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
        assertEquals(2, started.requestCode) // MainActivity.SCAN_KEY
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun dialogInput() = views(dialog().window!!.decorView).filterIsInstance<EditText>().single()

    private fun keyRow(activity: MainActivity): View =
        (MainActivity::class.java.getDeclaredField("screen").apply { isAccessible = true }.get(activity) as VpnScreen).keyEditor

    private fun texts(view: View) = views(view).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } }
            ?: emptySequence())
}

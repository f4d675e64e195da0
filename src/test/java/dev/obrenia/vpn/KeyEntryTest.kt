/*
 * Each test installs the device stubs and empties the stub keystore, then drives MainActivity by
 * visible text. The checks read both the screen and the raw SharedPreferences behind
 * VpnProfileStore.
 */
package dev.obrenia.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import dev.obrenia.vpn.stubs.AndroidKeyStoreProvider
import dev.obrenia.vpn.stubs.DeviceStandIns
import dev.obrenia.vpn.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Entering the key through the Key row: typed, scanned, and a stored key that can no longer be read. */
@RunWith(RobolectricTestRunner::class)
class KeyEntryTest {
    /**
     * Eighty characters of letters, digits, underscore and dash, which the dialog accepts as a
     * key.
     */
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
        Host.tap(activity, "Ключ")
        Host.type("too-short")
        Host.tap(activity, "Сохранить")
        assertNotNull(Host.dialog())
        // A refused entry keeps the dialog open, with the error appended after " ! ".
        assertTrue("too-short ! Проверь ключ и вставь его целиком" in Host.texts(activity))

        Host.type(key)
        Host.tap(activity, "Сохранить")
        assertNull(Host.dialog())
        val stored = activity.getSharedPreferences("vpn_profile_v1", Context.MODE_PRIVATE).all
        assertNotNull(stored["encrypted_psk"])
        // No stored value contains the plain key, only the encrypted_psk blob, yet loadPsk
        // decrypts it back.
        assertFalse(stored.values.any { it.toString().contains(key) })
        assertEquals(key, VpnProfileStore(activity).loadPsk())
        assertTrue("Сохранён на устройстве" in Host.texts(activity))
    }

    @Test
    fun unreadableStoredKeyAsksForReentry() {
        VpnProfileStore(RuntimeEnvironment.getApplication()).save(VpnProfile(), key)
        // Emptying the keystore after saving leaves the blob in preferences with no key to decrypt
        // it.
        AndroidKeyStoreProvider.clear()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue("Введи ключ заново" in Host.texts(activity))
    }

    @Test
    fun scannedQrFillsTheDialogOrSaysItHoldsNoKey() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.tap(activity, "Ключ")
        scan(activity, key)
        // The field shows the key, with no error after it.
        assertTrue(key in Host.texts(activity))

        scan(activity, "https://example.com/not-a-key")
        // Contents that are not a key put this error after the field's text.
        assertTrue(Host.texts(activity).any { it.endsWith(" ! Нужен QR с ключом pupupu") })
    }

    /** Taps "Сканировать QR" in the open key dialog and answers the scanner with contents. */
    private fun scan(activity: MainActivity, contents: String) {
        Host.tap(activity, "Сканировать QR")
        // The scan is an Intent to the ZXing scanner app, answered here through the activity
        // shadow. Idling the main looper afterwards lets the dialog apply the result.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.action)
        assertEquals(2, started.requestCode) // MainActivity.SCAN_KEY
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", contents))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

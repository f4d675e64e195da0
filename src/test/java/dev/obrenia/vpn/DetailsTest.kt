/*
 * Tests of the details dialog against the WebService stub, which serves the registry and an update
 * manifest. The manifest is copied into a temporary folder so that single tests can rewrite it.
 * The tests check the public address shown and the three outcomes of an update check: a newer
 * version, the same version, and a failed request.
 */
package dev.obrenia.vpn

import android.view.View
import dev.obrenia.vpn.stubs.Host
import dev.obrenia.vpn.stubs.Registry
import dev.obrenia.vpn.stubs.WebService
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var update: File
    private lateinit var web: WebService

    @Before fun start() {
        ObreniaVpnService.state = VpnState()
        ObreniaVpnService.siteCheck = VpnCheck()
        // Copying keeps stubs/update.json unchanged when a test writes its own manifest.
        update = File("stubs/update.json").copyTo(tmp.root.resolve("update.json"))
        web = WebService(Registry(File("stubs/registry.tsv")), update).apply { start() }
    }

    @After fun stop() = web.close()

    private fun openDetails(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.tap(activity, "Детали")
        return activity
    }

    /** Taps "Проверить обновления" and waits for the status it ends with; returns the activity. */
    private fun checkUpdates(): MainActivity {
        val activity = openDetails()
        // Host.tap would run the main looper, which can already show the check's result.
        val found = ArrayList<View>()
        Host.dialog()!!.window!!.decorView.findViewsWithText(found, "Проверить обновления", View.FIND_VIEWS_WITH_TEXT)
        found.single().performClick()
        assertTrue("Проверяем обновления…" in Host.texts(activity))
        // Runs the looper until the in-progress text is gone, whatever status replaced it.
        Host.pumpUntil("the update check") { "Проверяем обновления…" !in Host.texts(activity) }
        return activity
    }

    @Test fun showsThePublicAddress() {
        val activity = openDetails()
        // The stub reports the loopback address as the public IP.
        Host.pumpUntil("the public address") { Host.texts(activity).any { "Публичный IP: 127.0.0.1" in it } }
    }

    @Test fun offersANewerVersion() {
        val texts = Host.texts(checkUpdates())
        assertTrue("Доступна версия 1.1" in texts)
        assertTrue("Скачать обновление" in texts)
    }

    @Test fun saysNoUpdatesForTheSameVersion() {
        // A manifest with versionCode 1 counts as the same version, so no download is offered.
        update.writeText("""{"versionCode": 1, "versionName": "1.0"}""")
        val texts = Host.texts(checkUpdates())
        assertTrue("Обновлений нет." in texts)
        assertFalse("Скачать обновление" in texts)
    }

    @Test fun saysTheCheckFailedWithTheServiceDown() {
        // Closing the web stub first makes the check's request fail.
        web.close()
        val texts = Host.texts(checkUpdates())
        assertTrue("Не удалось проверить обновления. Попробуй ещё раз." in texts)
        assertFalse("Скачать обновление" in texts)
    }
}

package dev.obrenia.vpn

import android.view.View
import android.widget.TextView
import dev.obrenia.vpn.stubs.Registry
import dev.obrenia.vpn.stubs.WebService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var update: File
    private lateinit var web: WebService

    @Before fun start() {
        ObreniaVpnService.state = VpnState()
        ObreniaVpnService.siteCheck = VpnCheck()
        update = File("stubs/update.json").copyTo(tmp.root.resolve("update.json"))
        web = WebService(Registry(File("stubs/registry.tsv")), update).apply { start() }
    }

    @After fun stop() = web.close()

    private fun openDetails(): View {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.window.decorView.text("Детали")!!.performClick()
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /** Taps "Проверить обновления"; returns the status it ends with and the download button. */
    private fun checkUpdates(): Pair<TextView, View> {
        val details = openDetails()
        details.text("Проверить обновления")!!.performClick()
        val status = details.text("Проверяем обновления…")!!
        waitUntil("the update check") { !status.text.startsWith("Проверяем") }
        assertEquals(View.VISIBLE, status.visibility)
        return status to details.text("Скачать обновление")!!
    }

    @Test fun showsThePublicAddress() {
        val details = openDetails()
        waitUntil("the public address") { details.text("Публичный IP: 127.0.0.1") != null }
    }

    @Test fun offersANewerVersion() {
        val (status, download) = checkUpdates()
        assertEquals("Доступна версия 1.1", status.text.toString())
        assertEquals(View.VISIBLE, download.visibility)
    }

    @Test fun saysNoUpdatesForTheSameVersion() {
        update.writeText("""{"versionCode": 1, "versionName": "1.0"}""")
        val (status, download) = checkUpdates()
        assertEquals("Обновлений нет.", status.text.toString())
        assertEquals(View.GONE, download.visibility)
    }

    @Test fun saysTheCheckFailedWithTheServiceDown() {
        web.close()
        val (status, download) = checkUpdates()
        assertEquals("Не удалось проверить обновления. Попробуй ещё раз.", status.text.toString())
        assertEquals(View.GONE, download.visibility)
    }
}

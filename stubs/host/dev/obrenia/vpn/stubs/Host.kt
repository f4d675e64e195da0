// Part of the Android host stand-in (Robolectric plays Android): what Android does between the
// app's parts and Robolectric leaves to its caller: installed launcher apps, services started by
// intents, and time passing on the main looper while background threads run.
package dev.obrenia.vpn.stubs

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import dev.obrenia.vpn.ObreniaVpnService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

object Host {
    private var vpn: ServiceController<ObreniaVpnService>? = null

    /** The running VPN service, if an intent started it. */
    val service: ObreniaVpnService? get() = vpn?.get()

    /** Installs an app with a launcher activity. */
    fun installApp(packageName: String, label: String) {
        val app = ApplicationInfo().also {
            it.packageName = packageName
            it.nonLocalizedLabel = label
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            installPackage(PackageInfo().also {
                it.packageName = packageName
                it.applicationInfo = app
            })
            val launcher = ComponentName(packageName, "$packageName.Launcher")
            addActivityIfNotPresent(launcher).applicationInfo = app
            addIntentFilterForActivity(
                launcher,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }

    /**
     * Lets millis pass in real time: the main looper runs its due messages, and each intent that
     * started a service reaches the service, created on first use and destroyed once it stops
     * itself.
     */
    fun pump(millis: Long) {
        val application = shadowOf(RuntimeEnvironment.getApplication() as Application)
        val end = System.currentTimeMillis() + millis
        do {
            // A service that stopped itself is destroyed here even while something is still bound
            // to it, whereas Android keeps a bound service alive until it is unbound.
            if (vpn?.get()?.let { shadowOf(it).isStoppedBySelf } == true) {
                vpn?.destroy()
                vpn = null
            }
            while (true) {
                val intent = application.nextStartedService ?: break
                // Every started intent goes to ObreniaVpnService, whatever component it names,
                // where Android routes each intent to the service it names.
                val controller = vpn ?: Robolectric.buildService(ObreniaVpnService::class.java, intent)
                    .create().also { vpn = it }
                // Each start gets startId 1, while Android gives every start a fresh, increasing
                // id, so stopSelf(startId) here cannot tell an earlier start from a later one.
                controller.withIntent(intent).startCommand(0, 1)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        } while (System.currentTimeMillis() < end)
    }

    /** The dialog showing, if any. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(activity: Activity): List<View> =
        listOfNotNull(dialog()?.window?.decorView, activity.window.decorView)

    private fun find(roots: List<View>, label: String): View? = roots.firstNotNullOfOrNull { root ->
        views(root).firstOrNull { it.isShown && (it as? TextView)?.text?.toString() == label }
    }

    /** Clicks the list item or the clickable view that shows label (in the open dialog first). */
    fun tap(activity: Activity, label: String) {
        val shown = checkNotNull(find(roots(activity), label)) { "Nothing shows \"$label\"" }
        generateSequence(shown) { it.parent as? View }.forEach { view ->
            val list = view.parent as? AdapterView<*>
            if (list != null) {
                list.performItemClick(view, list.getPositionForView(view), 0)
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
            if (view.isClickable) {
                view.performClick()
                shadowOf(Looper.getMainLooper()).idle()
                return
            }
        }
    }

    /** Types text into the open dialog's text field. */
    fun type(text: String) {
        checkNotNull(dialog()?.window?.decorView?.let { views(it).filterIsInstance<EditText>().firstOrNull() }) {
            "No text field"
        }.setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts shown, the open dialog's first, with a field's error after " ! ". */
    fun texts(activity: Activity): List<String> = roots(activity).flatMap { views(it) }
        .filterIsInstance<TextView>()
        .filter { it.isShown && (it.text.isNotBlank() || it.error != null) }
        .map { view -> view.text.toString() + (view.error?.let { " ! $it" } ?: "") }

    private fun views(view: View): List<View> = listOf(view) +
        ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }
            ?: emptyList())

    /** Answers Android's VPN consent request that activity made; once allowed, Android asks no more. */
    fun answerVpnConsent(activity: Activity, allow: Boolean) {
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "No consent asked" }
        if (allow) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until done holds; fails after 15 s. */
    fun pumpUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            pump(STEP_MS)
        }
    }

    /** Forgets the service of an earlier run. */
    fun reset() {
        vpn = null
    }

    private const val STEP_MS = 25L
}

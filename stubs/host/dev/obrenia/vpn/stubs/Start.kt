// The start: runs the app on Robolectric, which plays Android here. It installs the device
// stand-ins and a few launcher apps, starts the backend stand-in and points the profile's
// endpoints at it, opens MainActivity as Android would, follows the steps given as arguments, draws the
// window (and an open dialog) to target/screen.png and prints what the screen shows.
//
// Steps: "tap TEXT" clicks the view showing TEXT (in the open dialog first), "type TEXT" types
// into the open dialog's text field, "wait SECONDS" lets time pass, "allow" or "deny" answers
// Android's VPN consent request.
package dev.obrenia.vpn.stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import dev.obrenia.vpn.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class Start {
    @Test
    fun run() {
        DeviceStandIns.install()
        Host.installApp("com.android.chrome", "Chrome")
        Host.installApp("org.telegram.messenger", "Telegram")
        Host.installApp("com.whatsapp", "WhatsApp")
        Host.installApp("ru.sberbankmobile", "СберБанк")
        val backend = Backend(idleMillis = 120_000)
        // The setting that points the app at this machine: the profile's stored endpoints.
        RuntimeEnvironment.getApplication().getSharedPreferences("vpn_profile_v1", Context.MODE_PRIVATE).edit()
            .putString("endpoint.video", "127.0.0.1:${backend.vpn.port}")
            .putString("endpoint.http-chunked", "127.0.0.1:${backend.vpn.port}")
            .commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.pump(500)
        System.getProperty(STEPS).orEmpty().lines().filter { it.isNotBlank() }.forEach { step ->
            val (verb, argument) = (step.trim() + " ").split(" ", limit = 2).map { it.trim() }
            println("> ${step.trim()}")
            when (verb) {
                "tap" -> Host.tap(activity, argument)
                "type" -> Host.type(argument)
                "wait" -> Host.pump((argument.toDouble() * 1000).toLong())
                "allow", "deny" -> Host.answerVpnConsent(activity, verb == "allow")
                else -> error("Unknown step: $step")
            }
            Host.pump(300)
        }
        draw(activity, File("target/screen.png"))
        Host.texts(activity).forEach { println(it) }
        backend.close()
    }

    private fun draw(activity: Activity, file: File) {
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        window.draw(canvas)
        Host.dialog()?.window?.decorView?.let { view ->
            canvas.translate((window.width - view.width) / 2f, (window.height - view.height) / 2f)
            view.draw(canvas)
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Drew ${file.path}")
    }

    companion object {
        private const val STEPS = "start.steps"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(STEPS, args.joinToString(" ").split(";").joinToString("\n"))
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

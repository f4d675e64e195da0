// Shared set-up for the tests that run ObreniaVpnService against the VPN server stand-in.
package dev.obrenia.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import dev.obrenia.vpn.stubs.AndroidKeyStoreProvider
import dev.obrenia.vpn.stubs.DeviceStandIns
import dev.obrenia.vpn.stubs.Registry
import dev.obrenia.vpn.stubs.VpnServer
import java.io.Closeable
import java.io.File
import java.time.Duration
import mobile.TunDevice
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The registry's key with room for three devices. */
val KEY = "demo0key" + "0".repeat(63) + "1"

/**
 * Starts a VpnServer backed by stubs/registry.tsv, the same file WebService reads, so test keys
 * mean the same to both. idleMillis is passed through to the server.
 */
fun vpnServer(idleMillis: Long = 60_000) = VpnServer(Registry(File("stubs/registry.tsv")), idleMillis = idleMillis).start()

/** A server, a stored profile pointing at it and the service; the main looper's clock runs fast. */
class VpnRig(idleMillis: Long = 60_000) : Closeable {
    val context = RuntimeEnvironment.getApplication()
    val server = vpnServer(idleMillis)
    private var controller: ServiceController<ObreniaVpnService>? = null
    val service: ObreniaVpnService get() = checkNotNull(controller).get()
    val phase get() = ObreniaVpnService.state.phase

    // Resets the static state, the site check and the stub keystore so nothing leaks from an
    // earlier test. The server declared above is already running by then.
    init {
        DeviceStandIns.install()
        AndroidKeyStoreProvider.clear()
        ObreniaVpnService.state = VpnState()
        ObreniaVpnService.siteCheck = VpnCheck()
    }

    // Saves a profile whose endpoints both default to this rig's server on loopback, with the key
    // stored through VpnProfileStore. Tests pass another port to make an endpoint fail.
    fun store(
        key: String = KEY,
        transport: VpnTransport = VpnTransport.VIDEO,
        video: Int = server.port,
        legacy: Int = server.port,
        routing: AppRouting = AppRouting(RoutingMode.EXCLUDE),
    ) = VpnProfileStore(context).save(VpnProfile(transport, "127.0.0.1:$video", "127.0.0.1:$legacy", routing), key)

    fun start(): ObreniaVpnService {
        // Starts with flags 0 and start id 1; send later reuses this controller with start id 2.
        controller = Robolectric.buildService(ObreniaVpnService::class.java, Intent()).create().startCommand(0, 1)
        return service
    }

    fun send(action: String) {
        checkNotNull(controller).withIntent(Intent(action)).startCommand(0, 2)
    }

    /** The VPN interface's descriptor. */
    fun tun(): ParcelFileDescriptor = ObreniaVpnService::class.java.getDeclaredField("tun")
        .apply { isAccessible = true }.get(service) as ParcelFileDescriptor

    // Wraps the VPN interface's descriptor as a TunDevice so tests can write packets into it and
    // read replies; throws if none is given.
    fun device(): TunDevice = checkNotNull(TunDevice.of(tun().fd.toLong()))

    fun notificationText(): String? = shadowOf(context.getSystemService(NotificationManager::class.java))
        .getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Moves the main looper's clock by millis, giving the tunnel's threads real time between steps. */
    fun pump(millis: Long) = repeat((millis / 250).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        // For 1_000 ms this makes four 250 ms steps; any remainder under 250 ms is dropped.
        Thread.sleep(10)
    }

    fun pumpUntil(condition: () -> Boolean) {
        // Waits up to fifteen seconds of wall time, moving the looper 100 ms per step, and fails
        // with the current phase in the message.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Still $phase" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    fun connect(): ObreniaVpnService {
        store()
        start()
        pumpUntil { phase == VpnPhase.CONNECTED }
        return service
    }

    // The tunnel is taken before destroy and closed explicitly afterwards; the server is closed
    // last.
    override fun close() {
        val tunnel = controller?.get()?.tunnel
        controller?.destroy()
        tunnel?.close()
        server.close()
    }
}

/** An IPv4 packet from the interface's address: a TCP SYN, or a UDP DNS query for name's A record. */
fun packet(tcp: Boolean, name: String = "localhost"): ByteArray {
    // The name becomes length-prefixed labels: "localhost" is the byte 9 followed by its nine
    // bytes, then a terminating zero.
    val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) +
        name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + byteArrayOf(0, 0, 1, 0, 1)
    // 28 is the 20-byte IPv4 header plus the 8-byte UDP header; a TCP packet is 40, that header
    // plus a 20-byte TCP header.
    val p = ByteArray(if (tcp) 40 else 28 + query.size)
    p[0] = 0x45
    p[9] = if (tcp) 6 else 17
    byteArrayOf(10, 121, 0, 1, 10, 121, 0, 2).copyInto(p, 12)
    p[20] = 0xc0.toByte()
    // Byte 23 is the low byte of the destination port, 53, in both the TCP and UDP headers, which
    // start at offset 20.
    p[23] = 53
    // In TCP, byte 33 holds the flags, and 0x02 is SYN.
    if (tcp) p[33] = 0x02 else query.copyInto(p, 28)
    return p
}

/*
 * Runs the device VPN: onStartCommand sends each intent to start, reconfigure, disconnect or a
 * site check, and startVpn loads the saved profile and key, establishes the interface and passes
 * its descriptor to a Tunnel from Mobile. State changes happen on the main-looper handler, and the
 * site-check and tunnel-close worker threads post their results back to it. The refresh runnable
 * polls the tunnel every 500 ms and maps readiness, dormancy and the admission code to a VpnPhase,
 * which it publishes in the companion's volatile state. Settings changes are staged in
 * pendingSettings and applied by applyPending once any tunnel close has finished.
 */
package dev.obrenia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import mobile.Mobile
import mobile.SiteChecks
import mobile.SocketPolicy
import mobile.Tunnel

/**
 * Intent actions handled by onStartCommand; any other action, including a null intent, starts the
 * VPN if the interface is not already up.
 */
const val RECONFIGURE = "dev.obrenia.vpn.RECONFIGURE"
const val CHECK_SITES = "dev.obrenia.vpn.CHECK_SITES"
const val DISCONNECT = "dev.obrenia.vpn.DISCONNECT"

class ObreniaVpnService : VpnService() {
    /**
     * Worker threads post their results to this handler, so the service's fields are changed on
     * the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    private val profiles by lazy { VpnProfileStore(this) }
    private val clientKey = InstallationKey()
    /**
     * A non-null value means the VPN interface is up; onStartCommand uses it to choose between
     * starting and reconfiguring.
     */
    private var tun: ParcelFileDescriptor? = null
    var tunnel: Tunnel? = null
    private var activeSettings: Settings? = null
    /**
     * Settings loaded by reconfigure but not yet applied; a newer reconfigure overwrites them, so
     * only the latest ones are applied.
     */
    private var pendingSettings: Settings? = null
    /**
     * True while a worker thread closes the old tunnel; reconfigure and disconnect rely on that
     * thread's completion instead of closing again.
     */
    private var closingTunnel = false
    private var disconnecting = false
    private var destroyed = false
    /**
     * Set once the tunnel has been ready since startTunnel; after that, refresh reports a lost
     * connection as RECONNECTING rather than connectingPhase.
     */
    private var connectedOnce = false
    /**
     * Mirrors the last definite status: a not-ready tunnel that was dormant shows CONNECTING, and
     * becoming ready from dormancy does not trigger a site check.
     */
    private var waking = false
    /**
     * Phase shown before the first connection: CONNECTING on a fresh start, SWITCHING after a
     * settings change.
     */
    private var connectingPhase = VpnPhase.CONNECTING
    /**
     * Elapsed-realtime moment after which a tunnel that is not ready is shown as UNREACHABLE; 0
     * means no deadline is running.
     */
    private var connectDeadline = 0L
    private val checkHistory by lazy { VpnCheckHistory(this) }
    /**
     * Restored by closeTunnel when a running check is abandoned with its tunnel.
     */
    private var previousCheck = VpnCheck()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            RECONFIGURE -> if (tun != null && !disconnecting) reconfigure()
            DISCONNECT -> disconnect()
            // A check request while the VPN is inactive stops this start id, so that request alone
            // does not keep the service alive.
            CHECK_SITES -> if (state.phase in setOf(VpnPhase.CONNECTED, VpnPhase.DORMANT)) checkSites()
                else if (!state.active) stopSelf(startId)
            else -> if (tun == null && !disconnecting) startVpn()
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    /**
     * The worker thread captures the current tunnel, and each posted result is dropped if that
     * tunnel has been replaced by then.
     */
    private fun checkSites() {
        val tunnel = tunnel
        if (tunnel == null || siteCheck.running) return
        // Loads the saved history first, so previousCheck holds the last stored result rather than
        // the empty default.
        loadCheckHistory(this)
        previousCheck = siteCheck
        // Keeps the previous date while the new results fill in.
        siteCheck = VpnCheck(date = previousCheck.date, running = true)
        Thread({
            val visitor = object : SiteChecks {
                override fun result(host: String, kind: String, milliseconds: Long) {
                    handler.post {
                        // Results for hosts outside checkedSites are ignored.
                        if (this@ObreniaVpnService.tunnel !== tunnel || host !in checkedSites) return@post
                        siteCheck = siteCheck.copy(results = siteCheck.results + (host to SiteResult(kind, milliseconds)))
                    }
                }
            }
            // A failing check is swallowed, and the summary below still runs.
            runCatching { tunnel.checkSites(visitor) }
            handler.post {
                if (this@ObreniaVpnService.tunnel !== tunnel) return@post
                // Every checked site gets an entry, and a site that never reported becomes "error"
                // with 0 ms; if only youtube.com answered, the other four are errors.
                siteCheck = VpnCheck(
                    System.currentTimeMillis(),
                    results = checkedSites.associateWith { siteCheck.results[it] ?: SiteResult("error", 0) },
                )
                checkHistory.save(siteCheck)
            }
        }, "pupupu-check-sites").start()
    }

    /**
     * Throws when the key is missing or fails validKey, so callers handle a bad key like any other
     * startup failure.
     */
    private fun loadSettings(): Settings =
        Settings(profiles.loadProfile(), checkNotNull(profiles.loadPsk()).also { require(validKey(it)) })

    private fun startVpn() {
        // Creating an existing channel again does not change it, so this can run on every start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Состояние VPN", NotificationManager.IMPORTANCE_LOW)
        )
        try {
            val settings = loadSettings()
            tun = establish(settings.profile.routing)
            activeSettings = settings
            // Resets the counters and rejectedAt but keeps the last failure message.
            state = VpnState(phase = VpnPhase.CONNECTING, lastFailure = state.lastFailure)
            foreground(state.phase.notificationText)
            startTunnel(settings, VpnPhase.CONNECTING)
        } catch (error: Exception) {
            Log.e("ObreniaVPN", "VPN startup failed: ${error.javaClass.simpleName}")
            // A failure before establish returned leaves tun null, so the service reports FAILED
            // and stops; a later failure reports BLOCKED and keeps the service and interface.
            if (tun == null) {
                state = VpnState(phase = VpnPhase.FAILED, lastFailure = "Android не запустил VPN")
                stopSelf()
            } else {
                state = VpnState(phase = VpnPhase.BLOCKED, lastFailure = "Ошибка запуска VPN")
                updateNotification()
            }
        }
    }

    private fun establish(routing: AppRouting): ParcelFileDescriptor {
        // Fixed IPv4 and IPv6 addresses with full default routes, and DNS pointed at an address
        // inside the /30.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress("10.121.0.1", 30)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("10.121.0.2")
            .addAddress("fd57:6c65:7373::1", 64)
            .addRoute("::", 0)
        var allowed = 0
        routing.selected.forEach { packageName ->
            if (packageName != getPackageName()) {
                try {
                    when (routing.mode) {
                        RoutingMode.INCLUDE -> builder.addAllowedApplication(packageName)
                        RoutingMode.EXCLUDE -> builder.addDisallowedApplication(packageName)
                    }
                    // Counts only apps that were applied; uninstalled apps throw
                    // NameNotFoundException and are skipped.
                    allowed++
                } catch (e: PackageManager.NameNotFoundException) {
                    // Apps that are no longer installed are skipped.
                }
            }
        }
        // INCLUDE mode with no installed app selected throws IllegalArgumentException instead of
        // establishing.
        require(allowed > 0 || routing.mode == RoutingMode.EXCLUDE)
        // Builder.establish returns null when the app is not prepared for VPN, and checkNotNull
        // turns that into an exception.
        return checkNotNull(builder.establish())
    }

    private fun reconfigure() {
        try {
            pendingSettings = loadSettings()
            // While a close is running, its completion calls applyPending instead.
            if (!closingTunnel) applyPending()
        } catch (error: Exception) {
            rejectSettings(error)
        }
    }

    private fun applyPending() {
        val next = pendingSettings ?: return
        pendingSettings = null
        val descriptor = tun ?: return
        val current = activeSettings ?: return
        // Unchanged settings are skipped only while a tunnel runs, so identical settings still
        // restart a tunnel that failed to start.
        if (tunnel != null && next.key == current.key && next.profile == current.profile) return
        val currentRouting = current.profile.routing
        val nextRouting = next.profile.routing
        // The interface is rebuilt only when the routing mode or app list changes; other profile
        // changes reuse the descriptor.
        if (nextRouting.mode != currentRouting.mode || nextRouting.selected != currentRouting.selected) {
            try {
                // The new interface is established before the old one is closed; if that fails,
                // tun keeps the old descriptor.
                tun = establish(nextRouting)
            } catch (error: Exception) {
                rejectSettings(error)
                // If no tunnel is running, it is restarted with the old settings.
                if (tunnel == null) activeSettings?.let { startTunnel(it, VpnPhase.SWITCHING) }
                return
            }
            runCatching { descriptor.close() }
        }
        activeSettings = next
        // Clears the counters belonging to the old tunnel.
        state = state.copy(phase = VpnPhase.SWITCHING, tcpFlows = 0, dnsReplies = 0, tunUdpQueue = null)
        updateNotification()
        // Once the old tunnel is released, the new one starts, unless newer settings arrived
        // meanwhile, in which case applyPending runs again with those.
        closeTunnel { if (pendingSettings == null) startTunnel(next, VpnPhase.SWITCHING) else applyPending() }
    }

    private fun startTunnel(settings: Settings, phase: VpnPhase) {
        val descriptor = tun ?: return
        val profile = settings.profile
        connectedOnce = false
        waking = false
        connectingPhase = phase
        // Starts the timeout that refresh checks to report UNREACHABLE.
        connectDeadline = SystemClock.elapsedRealtime() + CONNECT_TIMEOUT_MS
        try {
            tunnel = Mobile.startWithEndpointCache(
                descriptor.fd.toLong(),
                profile.endpointFor(profile.transport),
                profile.transport.wireName,
                settings.key,
                socketPolicy(),
                clientKey,
                filesDir.resolve("server-addresses").absolutePath,
            )
            // Starts polling at once; refresh reschedules itself until closeTunnel removes it.
            handler.post(refresh)
        } catch (error: Exception) {
            Log.e("ObreniaVPN", "Tunnel startup failed: ${error.javaClass.simpleName}")
            state = state.copy(phase = VpnPhase.BLOCKED, lastFailure = "Не удалось запустить туннель")
            updateNotification()
        }
    }

    private fun rejectSettings(error: Exception) {
        Log.e("ObreniaVPN", "VPN settings rejected: ${error.javaClass.simpleName}")
        // Writes the still-active settings back to the store so the saved profile matches what is
        // running; nothing is written without active settings.
        activeSettings?.let { runCatching { profiles.save(it.profile, it.key) } }
        state = state.copy(lastFailure = "Android отклонил настройки VPN", rejectedAt = SystemClock.elapsedRealtime())
    }

    private val refresh = object : Runnable {
        override fun run() {
            val current = tunnel ?: return
            val queue = TunUdpQueue(
                current.tunUdpQueueCapacity(),
                current.tunUdpQueued(),
                current.tunUdpQueueFull(),
            )
            val ready = current.ready()
            val dormant = current.dormant()
            val now = SystemClock.elapsedRealtime()
            // Sites are re-checked on the first connection and after recovering from a lost one.
            val wakeCompleted = ready && (!connectedOnce ||
                (!waking && state.phase in setOf(VpnPhase.RECONNECTING, VpnPhase.UNREACHABLE)))
            // connectedOnce and waking change only after wakeCompleted has read their values from
            // the previous poll.
            if (ready) connectedOnce = true
            // While the tunnel is neither ready nor dormant, waking keeps its last value.
            if (ready || dormant) waking = dormant
            if (ready || dormant) connectDeadline = 0
            else if (connectDeadline == 0L) connectDeadline = now + CONNECT_TIMEOUT_MS
            val admission = current.admissionCode()
            // Readiness and dormancy win over any admission code, and admission codes win over the
            // timeout.
            val phase = when {
                ready -> VpnPhase.CONNECTED
                dormant -> VpnPhase.DORMANT
                admission == 4 -> VpnPhase.INVALID_SUBSCRIPTION
                admission == 2 -> VpnPhase.DEVICE_LIMIT
                admission == 3 -> VpnPhase.DEVICE_REVOKED
                admission == 1 -> VpnPhase.DEVICE_REQUIRED
                now >= connectDeadline -> VpnPhase.UNREACHABLE
                waking -> VpnPhase.CONNECTING
                connectedOnce -> VpnPhase.RECONNECTING
                else -> connectingPhase
            }
            val previousPhase = state.phase
            state = state.copy(
                phase = phase,
                tcpFlows = current.tcpFlows(),
                dnsReplies = current.dnsReplies(),
                tunUdpQueue = queue,
                lastFailure = (if (phase != previousPhase) phase.failure else null) ?: state.lastFailure,
            )
            // The notification is reposted only when the phase changes, not on every poll.
            if (phase != previousPhase) updateNotification()
            if (wakeCompleted) checkSites()
            handler.postDelayed(this, 500)
        }
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(state.phase.notificationText))
    }

    private fun socketPolicy() = object : SocketPolicy {
        // VpnService.protect keeps that socket's traffic outside the VPN.
        override fun protect(fd: Int) = this@ObreniaVpnService.protect(fd)
        // Resolves through the first non-VPN network with internet, trying the active network
        // first; it returns addresses joined by spaces, 4-byte IPv4 before 16-byte IPv6, or an
        // empty string.
        override fun resolve(host: String): String {
            val manager = getSystemService(ConnectivityManager::class.java)
            // Resolve through a non-VPN network with internet access.
            return (listOfNotNull(manager.activeNetwork) + manager.allNetworks.toList())
                .firstOrNull { network ->
                    val capabilities = manager.getNetworkCapabilities(network)
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                }
                ?.let { network ->
                    try {
                        network.getAllByName(host)
                            .sortedBy { it.address.size }
                            .mapNotNull { it.hostAddress }
                            .joinToString(" ")
                    } catch (e: Exception) {
                        ""
                    }
                } ?: ""
        }
    }

    private fun foreground(text: String) {
        // From Android 14 the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification(text))
        }
    }

    private fun notification(text: String): Notification {
        // Tapping the ongoing notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_status)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    override fun onRevoke() {
        // Runs through the handler like every other state change.
        handler.post { disconnect() }
    }

    private fun disconnect() {
        // The flag makes repeated calls no-ops and blocks start and reconfigure requests.
        if (disconnecting) return
        disconnecting = true
        pendingSettings = null
        state = state.copy(phase = VpnPhase.DISCONNECTING)
        closeInterface()
        // If a close is already running, its completion sees disconnecting and calls
        // finishDisconnect.
        if (!closingTunnel) closeTunnel(::finishDisconnect)
    }

    private fun finishDisconnect() {
        activeSettings = null
        // Returns to OFF but keeps the last failure message.
        state = VpnState(lastFailure = state.lastFailure)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeInterface() {
        runCatching { tun?.close() }
        tun = null
    }

    private fun closeTunnel(onReleased: () -> Unit = {}) {
        // Polling stops and the tunnel is detached at once, so later refresh runs and check
        // results for it are ignored.
        handler.removeCallbacks(refresh)
        val current = tunnel
        tunnel = null
        if (siteCheck.running) siteCheck = previousCheck
        if (current == null) {
            onReleased()
            return
        }
        closingTunnel = true
        Thread({
            try {
                // The close runs off the main thread, and finally makes sure the handler callback
                // follows even if it throws.
                current.close()
            } finally {
                handler.post {
                    closingTunnel = false
                    if (destroyed) return@post
                    // Disconnecting takes priority over the caller's continuation.
                    if (disconnecting) finishDisconnect() else onReleased()
                }
            }
        }, "obrenia-vpn-close").start()
    }

    override fun onDestroy() {
        destroyed = true
        pendingSettings = null
        activeSettings = null
        closeInterface()
        if (!closingTunnel) closeTunnel()
        // Only active phases are reset, so a FAILED state stays visible after the service ends.
        if (state.active) state = VpnState(lastFailure = state.lastFailure)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private class Settings(val profile: VpnProfile, val key: String)

    companion object {
        /**
         * Kept in the companion so they outlive each service instance; volatile makes writes
         * visible to other threads.
         */
        @Volatile internal var state = VpnState()
        @Volatile internal var siteCheck = VpnCheck()

        internal fun loadCheckHistory(context: Context) {
            // Loads from storage only when memory holds nothing: no date and no check running.
            if (siteCheck.date == 0L && !siteCheck.running) {
                siteCheck = VpnCheckHistory(context).load()
            }
        }
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
        /**
         * 12 s without ready or dormant before a phase shows UNREACHABLE.
         */
        private const val CONNECT_TIMEOUT_MS = 12_000L
    }
}

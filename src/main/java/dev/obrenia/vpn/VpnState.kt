package dev.obrenia.vpn

data class VpnState(
    val phase: VpnPhase = VpnPhase.OFF,
    val tcpFlows: Long = 0,
    val dnsReplies: Long = 0,
    val tunUdpQueue: TunUdpQueue? = null,
    val rejectedAt: Long = 0,
    val lastFailure: String? = null,
) {
    /**
     * Derived from phase, so it can never disagree with it.
     */
    val active get() = phase.active
}

/** The tunnel's bounded queue of UDP packets read from the interface; dropped counts those lost to a full queue. */
data class TunUdpQueue(val capacity: Int, val queued: Long, val dropped: Long)

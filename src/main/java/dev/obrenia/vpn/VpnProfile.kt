/*
 * Holds the transport choice, one endpoint per transport with defaults from the enum, and app
 * routing.
 */
package dev.obrenia.vpn

data class VpnProfile(
    val transport: VpnTransport = VpnTransport.VIDEO,
    val videoEndpoint: String = VpnTransport.VIDEO.defaultEndpoint,
    val legacyEndpoint: String = VpnTransport.LEGACY.defaultEndpoint,
    val routing: AppRouting = AppRouting(),
) {
    /**
     * Any transport other than VIDEO gets legacyEndpoint.
     */
    fun endpointFor(transport: VpnTransport): String =
        if (transport == VpnTransport.VIDEO) videoEndpoint else legacyEndpoint
}

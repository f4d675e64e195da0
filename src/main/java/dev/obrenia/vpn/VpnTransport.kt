package dev.obrenia.vpn

/**
 * wireName is passed to Mobile.startWithEndpointCache; each transport has its own default
 * endpoint.
 */
enum class VpnTransport(val wireName: String, val label: String, val defaultEndpoint: String) {
    VIDEO("video", "Siamese", "acmevpn.example:80"),
    LEGACY("http-chunked", "Angora", "acmevpn.example:8080"),
}

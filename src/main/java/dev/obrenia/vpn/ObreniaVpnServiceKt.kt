package dev.obrenia.vpn

/**
 * Any other action starts the VPN when none is running.
 */
const val DISCONNECT = "dev.obrenia.vpn.DISCONNECT"

const val RECONFIGURE = "dev.obrenia.vpn.RECONFIGURE"

package dev.obrenia.vpn

/**
 * Changing these values breaks any sender still using the old string.
 */
const val RECONFIGURE = "dev.obrenia.vpn.RECONFIGURE"
const val CHECK_SITES = "dev.obrenia.vpn.CHECK_SITES"
const val DISCONNECT = "dev.obrenia.vpn.DISCONNECT"

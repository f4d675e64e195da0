/*
 * Returns the "ip" field of the site's JSON answer, and throws whenever getJson does.
 */
package dev.obrenia.vpn

import android.content.Context

/** The address that the site sees this device coming from. */
object PublicIP {
    fun fetch(context: Context): String = getJson("https://app.vpnkeys.example/api/ip").getString("ip")
}

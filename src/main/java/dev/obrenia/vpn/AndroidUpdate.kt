/*
 * Fetches a JSON manifest over HTTP and builds an AndroidUpdate from its versionCode and
 * versionName. getJson does the request for both this class and PublicIP.
 */
package dev.obrenia.vpn

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The latest APK that the site offers. */
class AndroidUpdate(val versionCode: Long, val versionName: String) {
    companion object {
        /** Throws when the site can't be reached or answers with anything but the manifest. */
        fun fetch(): AndroidUpdate {
            val json = getJson("https://app.vpnkeys.example/download/android.json")
            return AndroidUpdate(json.getLong("versionCode"), json.getString("versionName"))
        }
    }
}

internal fun getJson(address: String): JSONObject {
    val connection = URL(address).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        // Any status other than 200 throws IllegalStateException, and the finally block still
        // disconnects. The ten-second limits apply to connecting and to each read.
        check(connection.responseCode == HttpURLConnection.HTTP_OK)
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    } finally {
        connection.disconnect()
    }
}

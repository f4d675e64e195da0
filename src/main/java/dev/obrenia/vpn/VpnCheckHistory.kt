/*
 * Keeps the latest VpnCheck as one JSON string in private shared preferences: save writes the date
 * and each site's kind and ms, and load reads them back. load keeps only sites in checkedSites and
 * returns an empty VpnCheck if parsing fails.
 */
package dev.obrenia.vpn

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** Persisted outcome of the most recent connection's checks. */
class VpnCheckHistory(context: Context) {
    private val preferences = context.getSharedPreferences("vpn_checks", Context.MODE_PRIVATE)

    fun load(): VpnCheck = runCatching {
        val json = JSONObject(preferences.getString("last", "{}") ?: "{}")
        val results = checkedSites.mapNotNull { site ->
            val source = json.optJSONObject(site) ?: return@mapNotNull null
            site to SiteResult(source.optString("kind"), source.optLong("ms"))
        }.toMap()
        VpnCheck(json.optLong("date"), results = results)
    }.getOrDefault(VpnCheck())

    fun save(check: VpnCheck) {
        val json = JSONObject().put("date", check.date)
        check.results.forEach { (site, result) ->
            json.put(site, JSONObject().put("kind", result.kind).put("ms", result.ms))
        }
        preferences.edit().putString("last", json.toString()).apply()
    }
}

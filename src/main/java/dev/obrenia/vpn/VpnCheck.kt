package dev.obrenia.vpn

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The persisted outcome of the most recent connection's checks. */
data class VpnCheck(
    val date: Long = 0,
    val running: Boolean = false,
    val results: Map<String, SiteResult> = emptyMap(),
) {
    val answered get() = results.values.count { it.answered }

    /**
     * True only when every checked site answered and none was slow, so one missing result makes it
     * false.
     */
    val allFast
        get() = answered == getCheckedSites().size && results.values.none { it.slow }

    /**
     * A zero or negative date means no check has been stored yet, so there is nothing to show.
     */
    fun formattedDate(): String? = if (date <= 0) null
    else SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.forLanguageTag("ru-RU")).format(Date(date))
}

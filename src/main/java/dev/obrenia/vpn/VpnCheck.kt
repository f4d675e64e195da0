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
        get() = answered == checkedSites.size && results.values.none { it.slow }

    /**
     * A zero or negative date means no check has been stored yet, so there is nothing to show.
     */
    fun formattedDate(): String? = if (date <= 0) null
    else SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.forLanguageTag("ru-RU")).format(Date(date))
}

/**
 * One site's answer: kind is "ok", "timeout" or "error", ms how long the site took. An answer
 * slower than SLOW_MS counts as slow.
 */
data class SiteResult(val kind: String, val ms: Long) {
    val answered get() = kind == "ok"
    val slow get() = answered && ms >= SLOW_MS
    val duration get() = if (answered) "$ms мс" else "—"
    val icon
        get() = when {
            !answered -> "×"
            slow -> "▲"
            else -> "✓"
        }
    val label
        get() = when {
            kind == "timeout" -> "Нет ответа"
            !answered -> "Ошибка"
            slow -> "Медленно"
            else -> "Быстро"
        }

    private companion object {
        const val SLOW_MS = 1500L
    }
}

/*
 * Plain JUnit tests, with no Android runtime, of the pure rules behind the screen. They cover how
 * site results are rated, when a check counts as all fast, which endpoints are valid, which apps
 * are recommended and how a selection updates routing.
 */
package dev.obrenia.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun siteResultsSortAnswersIntoFastSlowAndMissing() {
        val fast = SiteResult("ok", 120)
        val slow = SiteResult("ok", 1500)
        val timeout = SiteResult("timeout", 5000)
        // Only "ok" counts as answered, whatever the time; 1500 ms is already slow while 120 ms is
        // not.
        assertEquals(listOf(true, true, false, false), listOf(fast, slow, timeout, SiteResult("error", 3)).map { it.answered })
        assertEquals(listOf(false, true, false), listOf(fast, slow, timeout).map { it.slow })
        assertEquals(listOf("✓", "▲", "×"), listOf(fast, slow, timeout).map { it.icon })
        assertEquals(listOf("120 мс", "—"), listOf(fast, timeout).map { it.duration })
        assertEquals("Нет ответа", timeout.label)
    }

    @Test
    fun allFastNeedsEverySiteAnsweredQuickly() {
        // checkedSites has five entries, as the answered counts show: a slow "ok" still counts as
        // answered, a timeout does not.
        val fast = VpnCheck(1, results = checkedSites.associateWith { SiteResult("ok", 100) })
        assertTrue(fast.allFast)
        assertFalse(fast.copy(results = fast.results - checkedSites.first()).allFast)
        val oneSlow = fast.copy(results = fast.results + (checkedSites.first() to SiteResult("ok", 4000)))
        assertFalse(oneSlow.allFast)
        assertEquals(5, oneSlow.answered)
        assertEquals(4, fast.copy(results = fast.results + (checkedSites.last() to SiteResult("timeout", 5000))).answered)
    }

    @Test
    fun endpointsNeedAHostAndAPortInRange() {
        assertTrue(validEndpoint("127.0.0.1:8443"))
        // Ports must lie between 1 and 65535, the host may not contain a space, and a missing port
        // is invalid.
        assertTrue(validEndpoint("vpn.example:65535"))
        assertFalse(validEndpoint("vpn.example:0"))
        assertFalse(validEndpoint("vpn.example:70000"))
        assertFalse(validEndpoint("vpn.example"))
        assertFalse(validEndpoint("vpn example:80"))
    }

    @Test
    fun recommendationsFollowTheMode() {
        val installed = linkedSetOf("ru.mail", "org.telegram.messenger", "com.avito.android", "com.example")
        assertEquals(setOf("org.telegram.messenger"), recommendedPackages(RoutingMode.INCLUDE, installed))
        // EXCLUDE recommendations keep the installed order, hence the linkedSetOf input and the
        // list comparison.
        assertEquals(listOf("ru.mail", "com.avito.android"), recommendedPackages(RoutingMode.EXCLUDE, installed).toList())
        assertEquals(emptySet<String>(), recommendedPackages(RoutingMode.EXCLUDE, emptySet()))
    }

    @Test
    fun selectionReplacesOnlyTheCurrentModesSet() {
        val routing = AppRouting(RoutingMode.EXCLUDE, included = setOf("a"), excluded = setOf("b"))
        // In EXCLUDE mode setOf("c") replaces the excluded set, while included stays setOf("a").
        assertEquals(AppRouting(RoutingMode.EXCLUDE, setOf("a"), setOf("c")), routing.withSelection(setOf("c")))
        assertEquals(setOf("c"), routing.copy(mode = RoutingMode.INCLUDE).withSelection(setOf("c")).included)
    }
}

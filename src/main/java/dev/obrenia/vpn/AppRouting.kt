/*
 * Keeps a separate package set per mode, so switching mode keeps the other mode's selection.
 */
package dev.obrenia.vpn

data class AppRouting(
    val mode: RoutingMode = RoutingMode.INCLUDE,
    val included: Set<String> = setOf("com.android.chrome"),
    val excluded: Set<String> = emptySet(),
) {
    val selected: Set<String>
        get() = if (mode == RoutingMode.INCLUDE) included else excluded

    /**
     * Replaces only the current mode's set.
     */
    fun withSelection(packages: Set<String>): AppRouting =
        if (mode == RoutingMode.INCLUDE) copy(included = packages) else copy(excluded = packages)
}

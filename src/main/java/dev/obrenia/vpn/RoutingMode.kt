/*
 * Two routing modes, each with a user-facing label.
 */
package dev.obrenia.vpn

enum class RoutingMode(val label: String) {
    INCLUDE("Через VPN"),
    EXCLUDE("Напрямую"),
}

/*
 * Hosts the site check reports on; results for other hosts are dropped.
 */
package dev.obrenia.vpn

val checkedSites = listOf("instagram.com", "youtube.com", "facebook.com", "telegram.org", "vk.ru")

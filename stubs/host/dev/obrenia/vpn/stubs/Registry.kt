// Part of the provider's backend stand-in: the registry of keys (stubs/registry.tsv) and the
// devices bound to each key while the backend runs.
package dev.obrenia.vpn.stubs

import java.io.File

class Registry(file: File) {
    class Entry(val key: String, val name: String, val limit: Int, val revoked: Set<String>)

    private val entries = file.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('\t') }
        .associate { (key, name, limit, revoked) ->
            key to Entry(key, name, limit.toInt(), revoked.split(',').filter { it != "-" }.toSet())
        }
    private val bound = mutableMapOf<String, MutableSet<String>>()

    fun find(key: String): Entry? = entries[key]

    /**
     * Admits device (the hex SHA-256 of its public key) on key and binds it: 0 admitted,
     * 2 the key's device limit taken by other devices, 3 revoked by the key's owner, 4 unknown key.
     */
    @Synchronized
    fun admit(key: String, device: String): Int {
        val entry = entries[key] ?: return 4
        if (device in entry.revoked) return 3
        val devices = bound.getOrPut(key) { mutableSetOf() }
        if (device !in devices && devices.size >= entry.limit) return 2
        devices += device
        return 0
    }
}

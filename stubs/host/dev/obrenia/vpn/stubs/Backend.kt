// The provider's backend stand-in: the VPN server on a loopback port and the web service of
// app.vpnkeys.example, both deciding from one registry of keys (stubs/registry.tsv).
package dev.obrenia.vpn.stubs

import java.io.Closeable
import java.io.File

class Backend(idleMillis: Long) : Closeable {
    private val registry = Registry(File("stubs/registry.tsv"))
    val vpn = VpnServer(registry, idleMillis = idleMillis).start()
    private val web = WebService(registry, File("stubs/update.json")).apply { start() }

    override fun close() {
        vpn.close()
        web.close()
    }
}

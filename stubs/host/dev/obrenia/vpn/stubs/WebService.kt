// Part of the provider's backend stand-in: the web service of app.vpnkeys.example over HTTPS on
// 127.0.0.1 (stubs/hosts points the name here; stubs/trust.p12 trusts its certificate, web.p12):
// key names from the registry, the caller's address and the update manifest (a data file).
package dev.obrenia.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class WebService(private val registry: Registry, private val update: File, private val port: Int = 443) {
    companion object {
        /** The password of stubs/web.p12 and stubs/trust.p12 (a test certificate). */
        const val PASSWORD = "stand-in"
    }

    private var server: HttpsServer? = null

    fun start() {
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/web.p12").inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, PASSWORD.toCharArray())
        // The default provider: inside Robolectric's sandbox that is Conscrypt (SunJSSE's server
        // side resets Conscrypt's handshakes there), on a plain JVM SunJSSE.
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val address = InetSocketAddress("127.0.0.1", port)
        val server = try {
            HttpsServer.create(address, 0)
        } catch (e: IOException) {
            throw IOException("web service stand-in can't listen on $address: $e", e)
        }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/key-name") { exchange ->
            val key = exchange.requestBody.readAllBytes().toString(Charsets.US_ASCII)
            val entry = registry.find(key).takeIf { exchange.requestMethod == "POST" }
            if (entry == null) exchange.reply(404, "{}") else exchange.reply(200, JSONObject().put("name", entry.name))
        }
        server.createContext("/api/ip") { exchange ->
            exchange.reply(200, JSONObject().put("ip", exchange.remoteAddress.address.hostAddress))
        }
        server.createContext("/download/android.json") { exchange -> exchange.reply(200, update.readText()) }
        server.start()
        this.server = server
    }

    fun close() {
        server?.stop(0)
        server = null
    }

    private fun HttpExchange.reply(code: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}

// Part of the provider's backend stand-in: the VPN server on a loopback TCP port. It admits devices
// by the key registry, answers DNS and probes the checked sites from this machine, and forwards
// nothing else. Its protocol is the tunnel engine stand-in's (stubs/java/mobile/Engine.java):
// frames of a type byte, a 4-byte length and the payload.
package dev.obrenia.vpn.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class VpnServer(private val registry: Registry, port: Int = 0, private val idleMillis: Long) : Closeable {
    private val server = ServerSocket()
    private val requestedPort = port
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    private val workers = Executors.newCachedThreadPool { Thread(it, "vpn-server").apply { isDaemon = true } }

    val port: Int get() = server.localPort

    fun start(): VpnServer {
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort))
        workers.execute {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                clients += client
                runCatching { workers.execute { client.use { runCatching { serve(it) } }; clients -= client } }
            }
        }
        return this
    }

    override fun close() {
        runCatching { server.close() }
        clients.forEach { runCatching { it.close() } }
        workers.shutdownNow()
        workers.awaitTermination(10, TimeUnit.SECONDS)
    }

    private fun serve(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val output = DataOutputStream(client.getOutputStream())
        val send = { type: Char, payload: ByteArray ->
            synchronized(output) {
                output.writeByte(type.code)
                output.writeInt(payload.size)
                output.write(payload)
                output.flush()
            }
        }
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        send('C', challenge)
        client.soTimeout = 10_000
        val (type, hello) = readFrame(input)
        if (type != 'H') return
        val admission = admission(DataInputStream(ByteArrayInputStream(hello)), challenge)
        send('A', byteArrayOf(admission.toByte()))
        if (admission != 0) return
        val pending = AtomicInteger()
        client.soTimeout = idleMillis.toInt().coerceAtLeast(1)
        while (true) {
            val (kind, payload) = try {
                readFrame(input)
            } catch (timeout: SocketTimeoutException) {
                // Idle: no frame for idleMillis, and no answer still owed.
                if (pending.get() > 0) continue
                send('I', ByteArray(0))
                return
            }
            when (kind) {
                'Q' -> answerLater(pending) {
                    send('R', payload.copyOf(6) + dnsAnswer(payload.copyOfRange(6, payload.size)))
                }
                'S' -> answerLater(pending) { send('T', probe(String(payload, Charsets.UTF_8))) }
            }
        }
    }

    private fun answerLater(pending: AtomicInteger, answer: () -> Unit) {
        pending.incrementAndGet()
        workers.execute {
            try {
                runCatching(answer)
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    /** 0 admitted; 4 unknown key; 1 no device key or a bad signature; 3 revoked; 2 limit. */
    private fun admission(hello: DataInputStream, challenge: ByteArray): Int {
        val transport = hello.readUTF()
        val key = hello.readUTF()
        hello.readUTF() // device name
        hello.readUTF() // OS version
        val publicKey = ByteArray(hello.readInt()).also { hello.readFully(it) }
        val signature = ByteArray(hello.readInt()).also { hello.readFully(it) }
        require(transport in setOf("video", "http-chunked")) { "unknown transport $transport" }
        if (registry.find(key) == null) return 4
        val signed = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey)))
                update(challenge)
                verify(signature)
            }
        }.getOrDefault(false)
        if (!signed) return 1
        val device = MessageDigest.getInstance("SHA-256").digest(publicKey).joinToString("") { "%02x".format(it) }
        return registry.admit(key, device)
    }

    /** A TCP connection to the site's port 443 within 5 s: UTF site, UTF kind, long millis. */
    private fun probe(site: String): ByteArray {
        val started = System.nanoTime()
        val kind = try {
            Socket().use { it.connect(InetSocketAddress(InetAddress.getByName(site), 443), 5000) }
            "ok"
        } catch (timeout: SocketTimeoutException) {
            "timeout"
        } catch (error: Exception) {
            "error"
        }
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).apply {
            writeUTF(site)
            writeUTF(kind)
            writeLong((System.nanoTime() - started) / 1_000_000)
        }
        return bytes.toByteArray()
    }

    /** The reply to a DNS query: A records from the JVM's resolver, NXDOMAIN where it has none. */
    private fun dnsAnswer(query: ByteArray): ByteArray {
        var end = 12
        val labels = mutableListOf<String>()
        while (query[end].toInt() != 0) {
            val length = query[end].toInt() and 0xff
            labels += String(query, end + 1, length, Charsets.US_ASCII)
            end += length + 1
        }
        end += 5 // the root label, type and class
        val type = ((query[end - 4].toInt() and 0xff) shl 8) or (query[end - 3].toInt() and 0xff)
        val found = runCatching { InetAddress.getAllByName(labels.joinToString(".")) }.getOrNull()
        // Only A queries get records: an AAAA or other query type gets an empty answer even for a
        // name that has such records.
        val addresses = if (type == 1) found.orEmpty().filterIsInstance<Inet4Address>() else emptyList()
        val bytes = ByteArrayOutputStream()
        val reply = DataOutputStream(bytes)
        reply.write(query, 0, 2)
        // Any lookup failure, a resolver timeout included, is reported as a missing name, where a
        // DNS server answers SERVFAIL when it cannot resolve.
        reply.writeShort(if (found == null) 0x8183 else 0x8180)
        // Only the first question is read and echoed back, and the question count is always one,
        // whatever count the query carried.
        reply.writeShort(1)
        reply.writeShort(addresses.size)
        reply.writeInt(0)
        reply.write(query, 12, end - 12)
        addresses.forEach {
            reply.writeShort(0xc00c)
            reply.writeShort(1)
            reply.writeShort(1)
            // Every record gets a fixed 60-second TTL rather than the TTL the name's own records
            // carry.
            reply.writeInt(60)
            reply.writeShort(4)
            reply.write(it.address)
        }
        return bytes.toByteArray()
    }

    private fun readFrame(input: DataInputStream): Pair<Char, ByteArray> {
        val type = input.readUnsignedByte().toChar()
        val length = input.readInt()
        if (length !in 0..(1 shl 20)) throw IOException("bad frame length $length")
        return type to ByteArray(length).also { input.readFully(it) }
    }
}

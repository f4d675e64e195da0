// Stand-in for Android's AndroidKeyStore: a JCA provider of that name whose KeyStore, AES
// KeyGenerator and EC KeyPairGenerator take KeyGenParameterSpec. Keys live in this JVM's memory
// for its life, shared by every KeyStore instance; the JDK's own Cipher and Signature use them.
package dev.obrenia.vpn.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreProvider {
    const val NAME = "AndroidKeyStore"

    /** Alias to a SecretKey (AES) or a KeyPair (EC). */
    private val entries = ConcurrentHashMap<String, Any>()

    /** Registers the provider, replacing an earlier instance (java.security is JVM-wide). */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(KeyStoreProvider())
    }

    /** Forgets every key. */
    fun clear() = entries.clear()

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not in the AndroidKeyStore stand-in")

    private class KeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            service("KeyStore", NAME) { Store() }
            service("KeyGenerator", "AES") { AesGenerator() }
            service("KeyPairGenerator", "EC") { EcGenerator() }
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            putService(object : Service(this, type, algorithm, create.javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?) = create()
            })
    }

    /**
     * Unlike the real AndroidKeyStore, load ignores its arguments here. aliases(), size(),
     * getCertificate(), getCreationDate() and importing through setKeyEntry or setCertificateEntry
     * all throw UnsupportedOperationException.
     */
    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
            is SecretKey -> entry
            is KeyPair -> entry.private
            else -> null
        }

        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val entry = entries[alias]) {
                is SecretKey -> KeyStore.SecretKeyEntry(entry)
                is KeyPair -> KeyStore.PrivateKeyEntry(entry.private, arrayOf(PublicKeyCertificate(entry.public)))
                else -> null
            }

        override fun engineGetCertificateChain(alias: String): Array<Certificate> = unsupported()
        override fun engineGetCertificate(alias: String): Certificate = unsupported()
        override fun engineGetCreationDate(alias: String) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineAliases() = unsupported()
        override fun engineSize() = unsupported()
        override fun engineIsKeyEntry(alias: String) = unsupported()
        override fun engineIsCertificateEntry(alias: String) = unsupported()
        override fun engineGetCertificateAlias(cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /** What a PrivateKeyEntry needs from its certificate: the public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("stand-in") {
        override fun getPublicKey() = key
        override fun getEncoded() = unsupported()
        override fun verify(key: PublicKey) = unsupported()
        override fun verify(key: PublicKey, sigProvider: String) = unsupported()
        override fun toString() = "stand-in certificate for ${key.algorithm} key"
    }

    /** A random AES key of the spec's size (256 bits unless given) under the spec's alias. */
    private class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()

        /**
         * The key is a plain SecretKeySpec whose getEncoded returns its bytes, and the spec's
         * purposes, block modes and paddings are ignored. A real AndroidKeyStore key exposes no
         * encoded bytes and refuses uses its spec did not allow.
         */
        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec)
            val bytes = ByteArray(spec.keySize.takeIf { it > 0 }?.div(8) ?: 32).also(SecureRandom()::nextBytes)
            return SecretKeySpec(bytes, "AES").also { entries[spec.keystoreAlias] = it }
        }
    }

    /** An EC pair on the spec's curve (made by the first other provider that can) under the spec's alias. */
    private class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()

        /**
         * Unlike on the platform, the pair is made outside any keystore, and the private key stays
         * readable in memory.
         */
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            return KeyPairGenerator.getInstance("EC")
                .apply { initialize(spec.algorithmParameterSpec) }
                .generateKeyPair()
                .also { entries[spec.keystoreAlias] = it }
        }
    }
}

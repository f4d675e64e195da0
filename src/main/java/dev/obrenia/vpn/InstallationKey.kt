/*
 * Provides a device identity backed by a P-256 EC key in the Android Keystore under a fixed alias.
 * The key is created on first use and reused afterwards. Key lookup is lazy, so the first
 * publicKey or sign call does the keystore work. Both calls return an empty array instead of
 * throwing on failure.
 */
package dev.obrenia.vpn

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import mobile.DeviceIdentity

class InstallationKey : DeviceIdentity {
    private val entry by lazy {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // generateKeyPair stores the pair under ALIAS, so later runs skip this branch and reuse
        // the key.
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
            }.generateKeyPair()
        }
        // A non-private-key entry makes this cast throw, which the callers' runCatching turns into
        // an empty result.
        store.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
    }

    /**
     * encoded yields the X.509 SubjectPublicKeyInfo bytes.
     */
    override fun publicKey() = runCatching { entry.certificate.publicKey.encoded }.getOrElse { ByteArray(0) }

    /**
     * The result is a DER-encoded ECDSA signature over the SHA-256 digest of message.
     */
    override fun sign(message: ByteArray): ByteArray = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initSign(entry.privateKey)
            update(message)
            sign()
        }
    }.getOrElse { ByteArray(0) }

    override fun name(): String = Build.MODEL

    override fun osVersion(): String = Build.VERSION.RELEASE

    private companion object {
        /**
         * Changing this alias creates a new key, and so a different identity.
         */
        const val ALIAS = "pupupu.installation.v1"
    }
}

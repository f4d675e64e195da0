/*
 * Persists a VPN profile (transport, two endpoints and per-app routing) in private shared
 * preferences, and keeps the pre-shared key encrypted with an AES-GCM key held in the Android
 * keystore. Loading falls back to defaults for missing or unrecognized values. Saving writes every
 * profile field in one commit, optionally together with the encrypted key. The keystore key is
 * created on first encryption, and forgetPsk deletes it along with the ciphertext.
 */
package dev.obrenia.vpn

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.IOException
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import mobile.Mobile

class VpnProfileStore(context: Context, namespace: String = "vpn_profile_v1") {
    private val preferences = context.getSharedPreferences(namespace, Context.MODE_PRIVATE)
    /**
     * Putting the namespace in the alias gives stores with different namespaces separate keystore
     * entries.
     */
    private val alias = "${context.packageName}.$namespace.psk"

    fun loadProfile(): VpnProfile {
        val savedTransport = preferences.getString(TRANSPORT, null)
        val routingModeName = preferences.getString(ROUTING_MODE, null)
        val legacyApp = preferences.getString(LEGACY_APP, null)
        // An unknown transport becomes VIDEO and an unknown routing mode becomes INCLUDE. With no
        // stored included set, the old single selected app is used, or Chrome if that is absent
        // too.
        return VpnProfile(
            transport = VpnTransport.entries
                .firstOrNull { it.wireName == savedTransport } ?: VpnTransport.VIDEO,
            videoEndpoint = readEndpoint(VpnTransport.VIDEO),
            legacyEndpoint = readEndpoint(VpnTransport.LEGACY),
            routing = AppRouting(
                mode = RoutingMode.entries.firstOrNull { it.name == routingModeName }
                    ?: RoutingMode.INCLUDE,
                included = preferences.getStringSet(INCLUDED, null)?.toSet()
                    ?: setOf(legacyApp ?: "com.android.chrome"),
                excluded = preferences.getStringSet(EXCLUDED, null)?.toSet()
                    ?: emptySet()
            )
        )
    }

    /**
     * A stored endpoint that fails validEndpoint is replaced by the transport's default, so an
     * invalid value is never returned.
     */
    private fun readEndpoint(mode: VpnTransport): String {
        val key = endpointKey(mode)
        val stored = preferences.getString(key, null)
        if (stored != null && validEndpoint(stored)) {
            return stored
        }
        return mode.defaultEndpoint
    }

    fun loadPsk(): String? {
        val encoded = preferences.getString(ENCRYPTED_PSK, null) ?: return null
        // A ciphertext whose key is gone cannot be decrypted, so this throws instead of returning
        // null as if nothing were saved.
        val key = keystore().getKey(alias, null) as? SecretKey
            ?: throw IOException("Missing key for the saved VPN credential")
        // Stored value is the nonce followed by the GCM ciphertext and its tag.
        val combined = Base64.getDecoder().decode(encoded)
        // With a 12-byte nonce and a 16-byte tag, only 92 to 284 bytes pass, which means a
        // plaintext of 64 to 256 bytes. Anything else throws IllegalArgumentException.
        require(
            combined.size in NONCE_BYTES + TAG_BITS / 8 + MIN_KEY_BYTES..NONCE_BYTES + TAG_BITS / 8 + MAX_KEY_BYTES
        )
        val cipher = Cipher.getInstance(CIPHER)
        // The nonce is read from the first 12 bytes of the combined array.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(TAG_BITS, combined, 0, NONCE_BYTES)
        )
        // GCM checks the tag here, so altered data or a different key throws instead of yielding
        // plaintext.
        val plaintext = cipher.doFinal(combined, NONCE_BYTES, combined.size - NONCE_BYTES)
        try {
            val psk = String(plaintext, Charsets.US_ASCII)
            require(validKey(psk))
            return psk
        } finally {
            plaintext.fill(0)
        }
    }

    /**
     * The edit is returned uncommitted so that save can add the encrypted key and commit both at
     * once. Removing LEGACY_APP stops loadProfile from using that fallback after a save.
     */
    private fun profileEdit(profile: VpnProfile) = preferences.edit()
        .putString(TRANSPORT, profile.transport.wireName)
        .putString(endpointKey(VpnTransport.VIDEO), profile.videoEndpoint)
        .putString(endpointKey(VpnTransport.LEGACY), profile.legacyEndpoint)
        .putString(ROUTING_MODE, profile.routing.mode.name)
        .putStringSet(INCLUDED, profile.routing.included)
        .putStringSet(EXCLUDED, profile.routing.excluded)
        .remove(LEGACY_APP)

    fun saveProfile(profile: VpnProfile) {
        // commit is synchronous, and a false result becomes an IOException.
        if (!profileEdit(profile).commit()) {
            throw IOException("Could not save VPN profile")
        }
    }

    fun save(profile: VpnProfile, psk: String) {
        // Encrypting before editing means a keystore failure leaves the preferences unchanged.
        val encrypted = encrypt(psk)
        if (!profileEdit(profile).putString(ENCRYPTED_PSK, encrypted).commit()) {
            throw IOException("Could not save VPN profile and key")
        }
    }

    fun forgetPsk() {
        if (preferences.contains(ENCRYPTED_PSK)) {
            // The key is deleted first. If the commit then fails, the ciphertext remains without a
            // key, and loadPsk throws its missing-key IOException.
            keystore().deleteEntry(alias)
            if (!preferences.edit().remove(ENCRYPTED_PSK).commit()) {
                throw IOException("Could not remove saved VPN credential")
            }
        }
    }

    private fun encrypt(psk: String): String {
        require(validKey(psk))
        val key = keystore().getKey(alias, null) as? SecretKey ?: generateKey()
        val cipher = Cipher.getInstance(CIPHER)
        // No IV is passed, so the keystore picks a fresh nonce. It is read back from cipher.iv and
        // prepended, giving the nonce-then-ciphertext layout that loadPsk expects.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val plaintext = psk.toByteArray(Charsets.US_ASCII)
        return try {
            val iv = cipher.iv
            check(iv.size == NONCE_BYTES)
            Base64.getEncoder().encodeToString(iv + cipher.doFinal(plaintext))
        } finally {
            plaintext.fill(0)
        }
    }

    private fun generateKey(): SecretKey = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        PROVIDER
    ).run {
        // Randomized encryption required means callers cannot supply their own IV, so each
        // encryption gets a new nonce.
        init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        // Inside run, this calls KeyGenerator's own generateKey, not the enclosing method.
        generateKey()
    }

    /**
     * The AndroidKeyStore instance has to be loaded before entries can be read or deleted.
     */
    private fun keystore() = KeyStore.getInstance(PROVIDER).apply { load(null) }
    private fun endpointKey(mode: VpnTransport) = "endpoint.${mode.wireName}"

    private companion object {
        const val CIPHER = "AES/GCM/NoPadding"
        const val ENCRYPTED_PSK = "encrypted_psk"
        const val EXCLUDED = "routingExcluded"
        const val INCLUDED = "routingIncluded"
        const val LEGACY_APP = "selectedApp"
        /**
         * These bounds apply only to the decrypted length in loadPsk. The key's content rules come
         * from validKey.
         */
        const val MAX_KEY_BYTES = 256
        const val MIN_KEY_BYTES = 64
        const val NONCE_BYTES = 12
        const val PROVIDER = "AndroidKeyStore"
        const val ROUTING_MODE = "routingMode"
        const val TAG_BITS = 128
        const val TRANSPORT = "transport"
    }
}

fun validKey(value: String): Boolean = Mobile.validKey(value)

fun validEndpoint(endpoint: String): Boolean {
    // Only letters, digits, dots and hyphens may appear before a single colon and a port of 1 to 5
    // digits.
    if (!endpoint.matches(Regex("^[a-zA-Z0-9.-]+:[0-9]{1,5}$"))) return false
    val port = endpoint.substringAfterLast(':').toIntOrNull() ?: 0
    // The regex lets through ports such as "host:0" and "host:99999", and this range check rejects
    // them.
    return port in 1..65535
}

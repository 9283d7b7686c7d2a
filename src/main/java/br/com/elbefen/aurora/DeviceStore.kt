package br.com.elbefen.aurora

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale

/**
 * Fixed device identity (MAC + 64-hex secret): the MAC derived from the device's
 * own Android ID via a one-way hash, the secret random; both persisted in preferences.
 */
class DeviceStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("aurora_device", Context.MODE_PRIVATE)

    // Identity is derived once from this device's Android ID, then persisted.
    // A random identity is only a fallback for devices that cannot provide a
    // usable Android ID.
    @Synchronized
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun get(): Pair<String, String> {
        val savedMac = prefs.getString(KEY_MAC, null)
        val savedSecret = prefs.getString(KEY_SECRET, null)
        // Reuse a saved pair only when the MAC is lower-case colon hex and the secret has 32 or
        // more characters; otherwise rebuild it.
        if (savedMac != null && MAC_FORMAT.matches(savedMac)
            && !savedSecret.isNullOrEmpty() && savedSecret.length >= 32
        ) return savedMac to savedSecret

        // The same Android ID always yields the same MAC, so wiping preferences brings the MAC
        // back with a new secret.
        val identity = derived()
        if (identity != null) {
            val (mac, secret) = identity
            // apply() updates memory at once, so a following get() sees this pair before the disk
            // write ends.
            prefs.edit()
                .putString(KEY_MAC, mac)
                .putString(KEY_SECRET, secret)
                .putBoolean("derived", true)
                .apply()
            return mac to secret
        }

        val random = SecureRandom()
        val macBytes = ByteArray(6).apply(random::nextBytes)
        // Clear the multicast bit and set the locally administered bit: a first byte of 0x01
        // becomes 0x02.
        macBytes[0] = ((macBytes[0].toInt() and 0xFE) or 0x02).toByte()
        val mac = macBytes.joinToString(":") { "%02x".format(it) }
        val secretBytes = ByteArray(32).apply(random::nextBytes)
        val secret = secretBytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_MAC, mac).putString(KEY_SECRET, secret).apply()
        return mac to secret
    }

    /**
     * Deterministic MAC from the device's own Android ID, with a random secret.
     * Returns null when no usable Android ID exists.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun derived(): Pair<String, String>? {
        // A failed read counts as no Android ID, so the random fallback is used.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()?.lowercase(Locale.ROOT)
        if (androidId.isNullOrEmpty() || androidId.length < 8 || androidId in BAD_IDS) return null
        if (androidId.all { it == '0' }) return null

        val sha = MessageDigest.getInstance("SHA-256")
            .digest("aurora-device-mac-v1:$androidId".toByteArray())
        val macBytes = sha.copyOf(6)
        macBytes[0] = ((macBytes[0].toInt() and 0xFE) or 0x02).toByte()
        val mac = macBytes.joinToString(":") { "%02x".format(it) }

        // Random, so no one who knows the Android ID can recompute it; 32 bytes give 64 hex
        // characters.
        val secret = ByteArray(32).apply(SecureRandom()::nextBytes)
            .joinToString("") { "%02x".format(it) }
        return mac to secret
    }

    private companion object {
        private const val KEY_MAC = "mac"
        private const val KEY_SECRET = "secret"
        /**
         * Lower-case only, as "%02x" writes it.
         */
        private val MAC_FORMAT = Regex("^([0-9a-f]{2}:){5}[0-9a-f]{2}$")
        // Android IDs known to be shared or placeholder values.
        private val BAD_IDS = setOf("9774d56d682e549c", "null", "unknown")
    }
}

/*
 * Derives a device-bound identity from the Android SSAID and describes the device's hardware for
 * outgoing payloads. binding reads the SSAID and passes it to fromSsaid, which validates and
 * hashes it. installation stores the derived installation id, or a random one, and append adds the
 * binding and hardware JSON to a caller's payload. fromSsaid and classify take plain values, so
 * they can run without a Context.
 */
package com.cymevia.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object StableDeviceIdentity {
    private const val PREFERENCES = "world4k_device"
    private const val INSTALLATION_KEY = "installation_id"
    /**
     * This is part of every digest input, so changing it changes every derived id, secret and
     * device id.
     */
    private const val IDENTITY_VERSION = "V40"

    data class Binding(val id: String, val secret: String, val installation: String, val deviceId: String)

    internal fun fromSsaid(ssaid: String?, packageName: String, sdkInt: Int): Binding? {
        val normalized = ssaid?.trim()?.lowercase(Locale.ROOT) ?: return null
        // Known invalid SSAID values shared by many devices
        val placeholders = setOf("0000000000000000", "9798d0d64618e47a")
        /**
         * Pre-26 SDKs, values that are not 16 hex digits and the listed placeholders all yield no
         * binding.
         */
        if (sdkInt < 26 || !normalized.matches(Regex("[0-9a-f]{16}")) ||
            normalized in placeholders) return null
        /**
         * Prefixing the package name means the same SSAID gives different ids in different
         * packages.
         */
        val source = "$packageName:$normalized"
        val id = digest(source, "BINDING")
        return Binding(
            id = id,
            secret = digest(source, "RECOVERY"),
            installation = "DEVICE-$id",
            deviceId = UUID.nameUUIDFromBytes("WORLD4K-DEVICE:$id".toByteArray(Charsets.UTF_8)).toString(),
        )
    }

    // Hex-encoded SHA-256 of the source, salted per purpose and identity version
    private fun digest(source: String, purpose: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("WORLD4K-$purpose-$IDENTITY_VERSION:$source".toByteArray(Charsets.UTF_8))
        // Masking with 0xff gives each byte two hex digits, so byte -1 becomes "ff", and the
        // result is 64 characters long.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun binding(context: Context): Binding? {
        // Any exception from the settings lookup gives null, the same as an invalid SSAID.
        return runCatching {
            val ssaid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            fromSsaid(ssaid, context.packageName, Build.VERSION.SDK_INT)
        }.getOrNull()
    }

    fun installation(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // A stored non-blank value wins, so the id stays fixed once written even if the SSAID
        // later changes.
        preferences.getString(INSTALLATION_KEY, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val created = binding(context)?.installation
            ?: UUID.randomUUID().toString().uppercase(Locale.ROOT)
        // commit writes synchronously, and check throws instead of returning an id that was not
        // saved.
        check(preferences.edit().putString(INSTALLATION_KEY, created).commit())
        return created
    }

    internal fun classify(
        manufacturer: String,
        model: String,
        hasLeanback: Boolean,
        tabletWidth: Boolean,
    ): String = when {
        // For example, ("amazon", "AFTMM", false, false) gives "Fire TV", because Amazon devices
        // skip the width check.
        manufacturer.equals("Amazon", ignoreCase = true) &&
            (hasLeanback || model.startsWith("AFT", ignoreCase = true)) -> "Fire TV"
        manufacturer.equals("Amazon", ignoreCase = true) -> "Fire Tablet"
        hasLeanback -> "Android TV"
        tabletWidth -> "Android Tablet"
        else -> "Android Phone"
    }

    fun hardware(context: Context): JSONObject {
        val leanback = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val tabletWidth = context.resources.configuration.smallestScreenWidthDp >= 600
        val deviceType = classify(Build.MANUFACTURER, Build.MODEL, leanback, tabletWidth)
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("device_type", deviceType)
            .put("os_version", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
    }

    fun append(context: Context, payload: JSONObject): JSONObject {
        // The recovery fields appear only when a binding exists, while hardware is always added to
        // the same payload object.
        binding(context)?.let {
            payload.put("recovery_binding", it.id).put("recovery_secret", it.secret)
        }
        return payload.put("hardware", hardware(context))
    }
}

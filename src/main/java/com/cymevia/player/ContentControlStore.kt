/*
 * Stores per-section hidden and locked entries, custom ordering, display titles and a salted PIN
 * hash in SharedPreferences. Values load once into Compose state, so readers of hidden, locked or
 * enabled recompose when a mutator replaces them. Each mutator then writes the new value back with
 * an asynchronous apply. Ordering is kept as a JSON array per scope and merged with live lists by
 * ordered, which move also relies on.
 */
package com.cymevia.player

import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class ContentControlStore(private val prefs: SharedPreferences) {
    private val hiddenState = mutableStateOf(prefs.getStringSet("control_hidden_v1", emptySet())?.toSet().orEmpty())
    private val lockedState = mutableStateOf(prefs.getStringSet("control_locked_v1", emptySet())?.toSet().orEmpty())
    private val savedOrderState = mutableStateOf(readMap("control_order_v1"))
    private val namesState = mutableStateOf(readMap("control_names_v1"))
    private val enabledState = mutableStateOf(prefs.getBoolean("parental_enabled_v3", false))
    var hidden by hiddenState
        private set
    var locked by lockedState
        private set
    private var savedOrder by savedOrderState
    private var names by namesState
    var enabled by enabledState
        private set

    val orderSnapshot: Map<String, String> get() = savedOrder

    /**
     * A missing key reads as "{}", and malformed JSON yields an empty map instead of throwing;
     * linkedMapOf keeps the stored key order.
     */
    private fun readMap(k: String): Map<String, String> = runCatching {
        val o = JSONObject(prefs.getString(k, "{}") ?: "{}"); val values = linkedMapOf<String, String>()
        o.keys().asSequence().forEach { values[it] = o.optString(it) }; values
    }.getOrDefault(emptyMap())
    private fun putMap(k: String, data: Map<String, String>) { prefs.edit().putString(k, JSONObject().apply { data.forEach { (key, value) -> put(key, value) } }.toString()).apply() }

    /**
     * The id is URI-encoded, so a "|" inside it is escaped and cannot pass for a separator.
     */
    fun isHidden(section: String, level: String, id: String) = "$section|$level|${Uri.encode(id)}" in hidden
    fun isLocked(section: String, level: String, id: String) = "$section|$level|${Uri.encode(id)}" in locked
    fun updateParentalEnabled(value: Boolean) { enabled = value; prefs.edit().putBoolean("parental_enabled_v3", value).apply() }
    /** True when parental control is on and the stream's group or the stream itself is locked. */
    fun isProtected(section: String, group: String, url: String) = enabled && (isLocked(section, "Group", group) || isLocked(section, "Item", url))

    /**
     * Also records the target's title so label can show it later.
     */
    fun toggleLock(t: ManageTarget) { locked = if (t.key in locked) locked - t.key else locked + t.key; names = names + (t.key to t.title); prefs.edit().putStringSet("control_locked_v1", locked).apply(); putMap("control_names_v1", names) }
    fun clearAllLocks() { locked = emptySet(); prefs.edit().putStringSet("control_locked_v1", locked).apply() }
    fun toggleHidden(t: ManageTarget) { hidden = if (t.key in hidden) hidden - t.key else hidden + t.key; names = names + (t.key to t.title); prefs.edit().putStringSet("control_hidden_v1", hidden).apply(); putMap("control_names_v1", names) }
    fun restore(key: String) { hidden = hidden - key; prefs.edit().putStringSet("control_hidden_v1", hidden).apply() }
    /**
     * Falls back to the last "|" segment, which for keys built like isHidden's is the encoded id.
     */
    fun label(key: String) = names[key] ?: key.substringAfterLast('|')

    /** Applies a persisted peer order and appends newly seen peers without disturbing known positions. */
    fun <T> ordered(scope: String, input: List<T>, id: (T) -> String): List<T> {
        // A saved order that is absent or unreadable counts as empty, which returns input
        // unchanged.
        val saved = runCatching { JSONArray(savedOrder[scope] ?: "[]").let { a -> (0 until a.length()).map { a.optString(it) } } }.getOrDefault(emptyList())
        if (saved.isEmpty()) return input
        val rank = saved.withIndex().associate { it.value to it.index }
        // Known ids sort by saved position; unknown ones rank after all of them by input index.
        // Example: saved [b, a] and input [a, c, b] give ranks a=1, c=2+1=3, b=0, so the result is
        // [b, a, c].
        return input.withIndex().sortedWith(compareBy({ rank[id(it.value)] ?: (saved.size + it.index) }, { it.index })).map { it.value }
    }
    fun resetSourceOrder(section: String) { savedOrder = savedOrder - "$section|Item" - "$section|Group"; putMap("control_order_v1", savedOrder) }
    fun move(t: ManageTarget, offset: Int): Boolean {
        // Starts from the merged order, so the swap matches what is displayed. For example, from 0
        // with offset -1 gives to -1 and returns false without saving.
        val ordered = ordered(t.scope, t.peers) { it }.toMutableList(); val from = ordered.indexOf(t.id); val to = from + offset
        if (from < 0 || to !in ordered.indices) return false; Collections.swap(ordered, from, to)
        // The whole merged list is saved, so peers that were new now get fixed positions.
        val array = JSONArray(); ordered.forEach(array::put); savedOrder = savedOrder + (t.scope to array.toString()); putMap("control_order_v1", savedOrder); return true
    }
    fun hasPin() = !prefs.getString("control_pin_hash", null).isNullOrBlank()
    /**
     * Seeds the default only when no hash is stored.
     */
    fun ensureFactoryPin() {
        if (!hasPin()) createPin("000000")
    }
    fun changePin(oldPin: String, newPin: String): Boolean {
        // The old PIN must verify and the new one must be exactly six digits, otherwise nothing is
        // written.
        if (!verifyPin(oldPin) || newPin.length != 6 || !newPin.all(Char::isDigit)) return false
        // A fresh 16-byte salt is made on each change, and salt and hash go in one edit so they
        // stay paired.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        prefs.edit()
            .putString("control_pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("control_pin_hash", digest(newPin, salt))
            .apply()
        return true
    }
    /**
     * The result is 64 lowercase hex characters, and the pin's char copy is cleared even if
     * derivation throws.
     */
    private fun digest(pin: String, salt: ByteArray): String {val spec = PBEKeySpec(pin.toCharArray(), salt, 150000, 256); try { return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded.joinToString(""){"%02x".format(it)} } finally { spec.clearPassword() }}
    fun createPin(pin: String): Boolean { if (hasPin() || pin.length != 6 || !pin.all(Char::isDigit)) return false; val salt = ByteArray(16).also(SecureRandom()::nextBytes); prefs.edit().putString("control_pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("control_pin_hash", digest(pin, salt)).apply(); return true }
    /**
     * A missing or undecodable salt, an empty stored hash or any exception yields false.
     */
    fun verifyPin(pin: String) = runCatching { val salt = Base64.decode(prefs.getString("control_pin_salt", ""), Base64.DEFAULT); val expected = prefs.getString("control_pin_hash", "").orEmpty(); expected.isNotEmpty() && MessageDigest.isEqual(expected.toByteArray(Charsets.UTF_8), digest(pin, salt).toByteArray(Charsets.UTF_8)) }.getOrDefault(false)
}

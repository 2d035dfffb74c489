/*
 * Moves an activation and its playlist sources from another device onto this one.
 * ActivationTransfer checks the restore key before handing off to World4KDeviceApi, reuses one
 * request id across retries of a key, and maps server failures to user messages.
 * parseActivationTransfer checks a server reply field by field and builds a receipt.
 * importTransferredSources applies sources left under transfer_sources_pending to the player
 * preferences, and removes the pending panel keys only after the player write has committed.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ActivationTransfer {
    fun transfer(context: Context, restoreKey: String, sourceMac: String = ""): World4KDeviceApi.Result {
        // Blank keys and keys over 256 characters fail before World4KDeviceApi is called; length
        // is checked before trimming, so surrounding spaces count toward the 256.
        if (restoreKey.isBlank() || restoreKey.length > 256) return World4KDeviceApi.Result(false, "Invalid Restore Key")
        return World4KDeviceApi.transfer(context, restoreKey.trim(), sourceMac.trim())
    }

    // Reuses the stored request id while the same restore key is retried
    fun requestId(prefs: SharedPreferences, restoreKey: String): String {
        // Only the SHA-256 hex of the key is stored, so a retry with the same key is recognised
        // without storing the key itself.
        val hash = MessageDigest.getInstance("SHA-256").digest(restoreKey.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // A matching hash with no stored id falls through and mints a new id.
        if (prefs.getString("transfer_key_hash", null) == hash) {
            prefs.getString("transfer_request_id", null)?.let { return it }
        }
        val requestId = UUID.randomUUID().toString()
        // check throws if the commit fails, so a request id is never returned unless it was
        // persisted.
        check(prefs.edit().putString("transfer_key_hash", hash)
            .putString("transfer_request_id", requestId).commit())
        return requestId
    }

    /**
     * Order matters: 404, 405, 501 and 503 win over any code, and specific codes win over the
     * generic 409, 400, 429, 401 and 403 mappings. Example: http 409 with code INVALID_RESTORE_KEY
     * gives Invalid Restore Key, not the conflict message.
     */
    fun error(http: Int, code: String): String = when {
        http in listOf(404, 405, 501, 503) -> "Transfer service is not available yet"
        code == "SOURCE_APP_UPDATE_REQUIRED" -> "Update the old device app before transferring"
        code == "APP_UPDATE_REQUIRED" -> "Update this app before transferring"
        code == "TARGET_HAS_SUBSCRIPTION" -> "This device already has a subscription"
        code == "CONTENT_CHANGED" -> "Refresh activation and try again"
        code == "INVALID_RESTORE_KEY" -> "Invalid Restore Key"
        code in listOf("RESTORE_KEY_USED", "TRANSFER_CONFLICT") || http == 409 ->
            "This Restore Key cannot be used for this transfer"
        http == 400 -> "Invalid Restore Key"
        http == 429 -> "Too many attempts. Try again later"
        http in listOf(401, 403) -> "Transfer was not authorized"
        else -> "Transfer failed. Please retry"
    }
}

/**
 * Each failed require throws IllegalArgumentException, and the org.json getters throw
 * JSONException for missing or mistyped fields, so a reply is either accepted whole or throws.
 */
fun parseActivationTransfer(
    body: String,
    requestId: String,
    targetId: String
): ActivationTransferReceipt {
    val root = JSONObject(body)
    require(root.getInt("schema_version") == 2)
    require(root.getBoolean("success"))
    // The reply must echo the request id and target id that this transfer used.
    require(root.getString("request_id") == requestId)
    require(root.getString("device_id") == targetId)
    require(root.getBoolean("old_subscription_removed"))
    require(root.getLong("content_epoch") > 0L)
    val mac = root.getString("mac").uppercase(Locale.ROOT)
    // Uppercased first, so lowercase hex is accepted; six colon-separated pairs such as
    // AA:BB:CC:DD:EE:FF pass.
    require(Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}").matches(mac))
    val deviceKey = root.getString("device_key")
    val restoreKey = root.getString("restore_key")
    require(deviceKey.length in 6..128)
    require(restoreKey.length in 6..256)
    val status = root.getString("status")
    val expires = root.getString("expires")
    require(status in listOf("active", "trial", "expired"))
    // Needs a date-time containing T that parseServerDateMillis turns into a positive value; a
    // null result counts as 0 and fails.
    require(expires.contains("T") && (parseServerDateMillis(expires) ?: 0L) > 0L)
    val playlists = root.getJSONArray("playlists")
    require(playlists.length() <= 1_000)
    val identifiers = HashSet<String>()
    for (index in 0 until playlists.length()) {
        val source = playlists.getJSONObject(index)
        val id = source.getString("id")
        // UUID.fromString also accepts non-canonical forms, so comparing its canonical string with
        // the lowercased id admits only ids in the standard 8-4-4-4-12 form.
        require(UUID.fromString(id).toString() == id.lowercase(Locale.ROOT))
        // add returns false for a repeated id, in any case, which rejects duplicates.
        require(identifiers.add(id.lowercase(Locale.ROOT)))
        require(source.getString("name").length in 1..200)
        val mode = source.getString("mode")
        require(mode in listOf("M3U URL", "Xtream Codes", "Local M3U File"))
        // Remote modes need an http or https URL with a host, and URL throws on unparsable text;
        // local files must carry the playlist text itself, starting with #EXTM3U after leading
        // whitespace.
        if (mode != "Local M3U File") {
            val url = URL(source.getString("url"))
            require(url.protocol in listOf("http", "https") && url.host.isNotBlank())
        } else {
            require(source.getString("localText").trimStart().startsWith("#EXTM3U"))
        }
    }
    // sources keeps the checked array as JSON text; a missing or JSON-null activated_at becomes
    // empty, because optString renders JSON null as the text null.
    return ActivationTransferReceipt(
        requestId = requestId,
        deviceId = targetId,
        mac = mac,
        deviceKey = deviceKey,
        restoreKey = restoreKey,
        status = status,
        expires = expires,
        sources = playlists.toString(),
        activatedAt = root.optString("activated_at").takeUnless { it == "null" }.orEmpty(),
        contentEpoch = root.getLong("content_epoch")
    )
}

/**
 * Returns true when nothing is pending, and false when any step throws or a commit fails; the
 * panel keys are removed only in each path's final commit. Three paths apply in order: DNS-only
 * refresh, full replacement, then merge.
 */
fun importTransferredSources(
    panel: SharedPreferences,
    player: SharedPreferences
): Boolean {
    val pending = panel.getString("transfer_sources_pending", null) ?: return true
    return try {
        val incoming = JSONArray(pending)
        val incomingSources = loadSavedSources(pending)
        // Aborts unless loadSavedSources yields one entry per raw array element, so the import
        // never goes on with a different count than was sent.
        require(incomingSources.size == incoming.length())
        if (panel.getBoolean("transfer_dns_only", false)) {
            // Only refresh name, mode, URL and protection of sources already on the device.
            val existing = loadSavedSources(player.getString("saved_sources_v2", "[]").orEmpty())
            // Matches by panelId when the existing source has one, else by id; unmatched existing
            // sources stay unchanged and unmatched incoming ones are not added, while localText
            // and panelId are kept from the old entry.
            val updated = existing.map { old ->
                val replacement = incomingSources.firstOrNull { new ->
                    if (old.panelId.isNotEmpty()) new.panelId == old.panelId else new.id == old.id
                }
                if (replacement == null) old else old.copy(
                    name = replacement.name,
                    mode = replacement.mode,
                    url = replacement.url,
                    isProtected = replacement.isProtected
                )
            }
            val value = JSONArray().apply {
                updated.forEach { source ->
                    put(
                        JSONObject()
                            .put("id", source.id)
                            .put("name", source.name)
                            .put("mode", source.mode)
                            .put("url", source.url)
                            .put("localText", source.localText)
                            .put("panelId", source.panelId)
                            .put("protected", source.isProtected)
                    )
                }
            }
            // A missing epoch reads as -1 and makes the require throw, so the whole import returns
            // false.
            val epoch = panel.getLong("transfer_content_epoch", -1L)
            require(epoch >= 0L)
            // panel_download_pending is set only when the refreshed list differs from the stored
            // one.
            return player.edit()
                .putString("saved_sources_v2", value.toString())
                .putBoolean("panel_download_pending", updated != existing)
                .putLong("subscription_content_epoch", epoch)
                .commit() &&
                panel.edit()
                    .putLong("content_epoch", epoch)
                    .remove("transfer_sources_pending")
                    .remove("transfer_replace_sources")
                    .remove("transfer_content_epoch")
                    .remove("transfer_dns_only")
                    .remove("sources_backup_hash")
                    .commit()
        }
        // Replacement writes the pending JSON unchanged, enables every incoming id for
        // multi-playlist use and clears the single-playlist and last-channel keys.
        if (panel.getBoolean("transfer_replace_sources", false)) {
            val epoch = panel.getLong("transfer_content_epoch", -1L)
            require(epoch >= 0L)
            return player.edit()
                .putString("saved_sources_v2", pending)
                .putBoolean("multi_playlist_enabled_v1", true)
                .putStringSet("multi_playlist_ids_v1", incomingSources.map { it.id }.toSet())
                .remove("playlist")
                .remove("playlist_url")
                .remove("live_last_channel_url")
                .putBoolean("transfer_download_pending", incomingSources.isNotEmpty())
                .putLong("subscription_content_epoch", epoch)
                .commit() &&
                panel.edit()
                    .putLong("content_epoch", epoch)
                    .remove("transfer_sources_pending")
                    .remove("transfer_replace_sources")
                    .remove("transfer_content_epoch")
                    .remove("sources_backup_hash")
                    .commit()
        }
        // Merge path: existing sources are kept and new ones are appended; unlike the other paths
        // it writes no epoch and removes only transfer_sources_pending from the panel.
        val existing = loadSavedSources(player.getString("saved_sources_v2", "[]").orEmpty())
        val targetIds = player.getStringSet("multi_playlist_ids_v1", emptySet()).orEmpty().toMutableSet()
        val updated = existing.toMutableList()
        incomingSources.forEach { incoming ->
            // Reuse an entry with the same content; on an id clash derive a stable new id.
            val duplicate = updated.firstOrNull { candidate ->
                candidate.url == incoming.url && candidate.localText == incoming.localText
            }
            // Example: an incoming id X whose url and localText match an existing entry E reuses
            // E's id; otherwise X is kept if free, else a name-based UUID of id, url and localText
            // is used, so rerunning the same import yields the same id.
            val targetId = duplicate?.id ?: incoming.id.takeIf { identifier ->
                updated.none { it.id == identifier }
            } ?: UUID.nameUUIDFromBytes(
                "transfer:${incoming.id}:${incoming.url}:${incoming.localText}"
                    .toByteArray(Charsets.UTF_8)
            ).toString()
            // Only new ids are appended, so a duplicate just joins targetIds.
            if (updated.none { it.id == targetId }) updated.add(incoming.copy(id = targetId))
            targetIds.add(targetId)
        }
        val value = JSONArray().apply {
            updated.forEach { source ->
                put(
                    JSONObject()
                        .put("id", source.id)
                        .put("name", source.name)
                        .put("mode", source.mode)
                        .put("url", source.url)
                        .put("localText", source.localText)
                        .put("panelId", source.panelId)
                        .put("protected", source.isProtected)
                )
            }
        }
        // With no incoming sources only the re-serialised list is written, and the multi-playlist
        // keys stay as they were.
        val editor = player.edit().putString("saved_sources_v2", value.toString())
        if (incomingSources.isNotEmpty()) {
            editor
                .putBoolean("multi_playlist_enabled_v1", true)
                .putStringSet("multi_playlist_ids_v1", targetIds)
                .putBoolean("transfer_download_pending", true)
        }
        editor.commit() && panel.edit().remove("transfer_sources_pending").commit()
    } catch (_: Exception) {
        // Exceptions can only come before any commit, so a thrown require or JSON error leaves
        // both preference files unchanged.
        false
    }
}

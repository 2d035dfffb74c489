/*
 * Reports an expiry result per saved source, checking at most three at once on the IO dispatcher.
 * Sources for which xtreamAccount returns null are reported as unknown. Otherwise a
 * shared-preferences entry written within the last hour is reused, else the account's API response
 * is fetched, parsed and cached. Fetch or parse failures give unknown and are not cached, so they
 * are retried on the next load.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class SourceExpiryRepository(
    context: Context,
    private val fetch: (String) -> String = { homeGet(it) },
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("home_expiry", Context.MODE_PRIVATE)

    suspend fun load(sources: List<SavedSource>): List<SourceExpiry> =
        withContext(Dispatchers.IO) {
            coroutineScope {
                // At most three sources are checked at the same time.
                val limit = Semaphore(permits = 3)
                // awaitAll keeps the order of sources; an exception not caught below cancels the
                // remaining checks and leaves load.
                sources
                    .map { source ->
                        async {
                            // Every source's coroutine starts at once, but only three get past
                            // acquire; the finally release also covers the early returns.
                            limit.acquire()
                            try {
                                val account = xtreamAccount(source.url)
                                    ?: return@async SourceExpiry(source.id, source.name, "unknown")
                                // Hex SHA-256 of id plus url, so a source whose URL changes misses
                                // its old entry.
                                val key = MessageDigest.getInstance("SHA-256")
                                    .digest((source.id + source.url).toByteArray(Charsets.UTF_8))
                                    .joinToString("") { "%02x".format(it) }
                                // A cached result is reused for up to one hour.
                                val cached = runCatching { JSONObject(prefs.getString(key, "") ?: "") }.getOrNull()
                                // Negative ages, from entries stamped in the future, fail the
                                // range too; a missing checked field reads as 0 and fails as well.
                                if (cached != null && (System.currentTimeMillis() - cached.optLong("checked")) in 0..3_600_000) {
                                    return@async SourceExpiry(source.id, source.name, cached.optString("kind"), cached.optLong("epoch"))
                                }
                                try {
                                    val result = parseSourceExpiry(fetch(account.api("")), source)
                                    prefs.edit().putString(key, JSONObject().put("checked", System.currentTimeMillis()).put("kind", result.kind).put("epoch", result.epoch).toString()).apply()
                                    result
                                } catch (e: IOException) {
                                    SourceExpiry(source.id, source.name, "unknown")
                                } catch (e: IllegalStateException) {
                                    SourceExpiry(source.id, source.name, "unknown")
                                } catch (e: JSONException) {
                                    SourceExpiry(source.id, source.name, "unknown")
                                }
                            } finally {
                                limit.release()
                            }
                        }
                    }
                    .awaitAll()
            }
        }
}

/*
 * Picks the polling interval. The welcome screen polls every 15s. Otherwise polling is every 120s
 * when the stored status is "active" and every 60s in all other cases.
 */
package com.cymevia.player

import android.content.Context
import org.json.JSONObject

// ── Adaptive polling ─────────────────────────────────────────────
object AdaptivePolling {
    fun intervalMillis(context: Context, welcome: Boolean = false): Long {
        if (welcome) return 15_000L
        // Stored JSON that is missing or can't be read gives an empty status, so polling falls
        // back to 60s.
        val status = runCatching {
            val json = context.getSharedPreferences(
                "world4k_panel_device", Context.MODE_PRIVATE
            ).getString("status_json", "{}")
            JSONObject(json ?: "{}").optString("status")
        }.getOrDefault("")
        return if (status == "active") 120_000L else 60_000L
    }
}

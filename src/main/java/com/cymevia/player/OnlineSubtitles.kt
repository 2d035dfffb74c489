package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun downloadOnlineSubtitles(context: Context, item: OnlineSubtitleChoice, onSelect: (List<OnlineCue>) -> Unit, onDismiss: () -> Unit, message: MutableState<String>, busy: MutableState<Boolean>) {
    try {
        val result = withContext(Dispatchers.IO) {
            World4KDeviceApi.onlineSubtitles(context, "download", JSONObject().put("ticket", item.ticket))
        }
        if (!result.success) {
            message.value = dialogError(context, result.message)
            return
        }
        // Parsing runs on Dispatchers.Default, off the calling thread.
        val cues = withContext(Dispatchers.Default) {
            OnlineSubtitleCore.parse(JSONObject(result.json).getString("srt"))
        }
        onSelect(cues)
        onDismiss()
    } catch (_: Exception) {
        // Network errors, a missing "srt" field or a parse failure all land here; the empty code
        // maps to the generic error.
        message.value = dialogError(context, "")
    } finally {
        // Runs on every path, including the early return on a failed result, so busy is always
        // cleared.
        busy.value = false
    }
}

/**
 * Any unrecognised API code falls back to the generic error text.
 */
private fun dialogError(context: Context, apiMessage: String): String = when (apiMessage) {
    "login_required" -> context.getString(R.string.authentication_required)
    "account_pending" -> context.getString(R.string.account_pending_message)
    "account_rejected" -> context.getString(R.string.account_rejected_message)
    "download_quota_exceeded" -> context.getString(R.string.online_subtitles_quota_exceeded)
    "provider_unavailable" -> context.getString(R.string.online_subtitles_unavailable)
    "rate_limited" -> context.getString(R.string.online_subtitles_rate_limited)
    "query_too_short" -> context.getString(R.string.online_subtitles_query_too_short)
    else -> context.getString(R.string.world4k_error)
}

/*
 * Works out, off the main thread, which live channels may stand in for a source channel. It drops
 * any candidate whose item or group key is hidden, and drops locked candidates only while parental
 * control is on.
 */
package com.cymevia.player

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<List<Channel>>.liveQualityVariants(
    selectedMediaKind: MutableState<String>,
    sourceChannel: Channel,
    liveCatalog: List<Channel>,
    sourceHidden: Set<String>,
    sourceParentalEnabled: Boolean,
    sourceLocked: Set<String>
) {
    // When another media kind is selected, the produced value is left as it was rather than
    // cleared.
    if (selectedMediaKind.value != "Live TV") return
    value = withContext(Dispatchers.Default) {
        channelSourceVariants(sourceChannel, liveCatalog).filter { candidate ->
            val itemKey = "Live|Item|${Uri.encode(candidate.url)}"
            // Keys are matched as exact strings, so the hidden and locked sets must hold this same
            // prefix and Uri-encoded form.
            val groupKey = "Live|Group|${Uri.encode(candidate.group)}"
            val hiddenAtSave = itemKey in sourceHidden || groupKey in sourceHidden
            // A candidate with the source's url is never dropped as locked, only as hidden.
            val lockedAtSave = candidate.url != sourceChannel.url &&
                sourceParentalEnabled &&
                (itemKey in sourceLocked || groupKey in sourceLocked)
            !hiddenAtSave && !lockedAtSave
        }
    }
}

/*
 * Draws one archived programme row as a full-width action labelled with its start time and title.
 * Tapping it calls replay with the selected channel, repository, saved sources, active URL, play
 * callback, notice state and this programme.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ProgrammeItemContent(
    private val items: List<Any?>,
    private val selected: Channel,
    private val repository: CatchUpRepository,
    private val sources: List<SavedSource>,
    private val activeUrl: String,
    private val onPlay: (Channel, Channel) -> Unit,
    private val guideNotice: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val program = items[index] as ArchiveProgramme
        // start is in seconds, so it is scaled by 1000 for Date. The label shows weekday, day,
        // month and 24-hour time in the device locale.
        CompactAction(
            SimpleDateFormat("EEE dd MMM HH:mm", Locale.getDefault()).format(Date(program.start * 1000)) + " • " + program.title,
            Modifier.fillMaxWidth(),
            onClick = { replay(selected, repository, sources, activeUrl, onPlay, guideNotice, program) },
        )
    }
}

/*
 * Wraps a catch-up request as a no-argument function, so calling it later runs catchUpScreenAction
 * with the title, index, channel, repository, sources, active URL, play callback and notice state
 * it captured.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState

class CatchUpScreenCallback(
    private val title: String,
    private val index: Int,
    private val channel: Channel,
    private val repository: CatchUpRepository,
    private val items: List<SavedSource>,
    private val activeUrl: String,
    private val onPlay: (Channel, Channel) -> Unit,
    private val guideNotice: MutableState<String>,
) : () -> Unit {
    override fun invoke() = catchUpScreenAction(title, index, channel, repository, items, activeUrl, onPlay, guideNotice)
}

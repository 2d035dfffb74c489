/*
 * The constructor fixes the deck's values and callbacks, and invoke composes StableLiveDeck with
 * them unchanged, so changed state needs a new instance.
 */
package com.cymevia.player

import androidx.compose.runtime.Composable

/**
 * Captures every argument of StableLiveDeck so the call can be replayed later as a composable
 * invocation.
 */
class StableLiveDeckLambda(
    private val binding: LiveBrowseBinding,
    private val channel: Channel?,
    private val navigation: LiveNavigation,
    private val onNavigation: (LiveNavigation) -> Unit,
    private val sidebarOpen: Boolean,
    private val controlsVisible: Boolean,
    private val onOpen: (String) -> Unit,
    private val onClose: () -> Unit,
    private val onInteract: () -> Unit,
    private val playing: Boolean,
    private val onPause: () -> Unit,
    private val onSubs: () -> Unit,
    private val onAudio: () -> Unit,
    private val onQuality: () -> Unit,
    private val onSources: () -> Unit,
    private val onRatio: () -> Unit,
) {
    /**
     * Being composable, invoke may only be called during composition.
     */
    @Composable
    operator fun invoke() {
        // Arguments are passed by position, so swapping two callbacks of the same type here would
        // still compile but send actions to the wrong handler.
        StableLiveDeck(
            binding,
            channel,
            navigation,
            onNavigation,
            sidebarOpen,
            controlsVisible,
            onOpen,
            onClose,
            onInteract,
            playing,
            onPause,
            onSubs,
            onAudio,
            onQuality,
            onSources,
            onRatio,
        )
    }
}

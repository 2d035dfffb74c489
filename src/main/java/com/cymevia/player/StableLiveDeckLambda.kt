package com.cymevia.player

import androidx.compose.runtime.Composer

/**
 * Captures every argument of stableLiveDeckContent so the call can be replayed later as a plain
 * (Composer, Int) function.
 */
class StableLiveDeckLambda(
    private val binding: LiveBrowseBinding,
    private val channel: Channel?,
    private val navigation: LiveNavigation,
    private val onNavigation: (LiveNavigation) -> Unit,
    private val isPlaying: Boolean,
    private val isFocused: Boolean,
    private val onSelect: (LiveNavigation) -> Unit,
    private val onInteract: () -> Unit,
    private val onClose: () -> Unit,
    private val isSelected: Boolean,
    private val onBack: () -> Unit,
    private val onRefresh: () -> Unit,
    private val onSearch: () -> Unit,
    private val onSettings: () -> Unit,
    private val onRetry: () -> Unit,
    private val onReset: () -> Unit,
    private val changed: Int,
    private val defaultMask: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The captured changed goes in as this.changed, and the invoke parameter that shadows it
        // goes after composer; swapping them would mix the stored flags with the per-call ones.
        stableLiveDeckContent(
            binding,
            channel,
            navigation,
            onNavigation,
            isPlaying,
            isFocused,
            onSelect,
            onInteract,
            onClose,
            isSelected,
            onBack,
            onRefresh,
            onSearch,
            onSettings,
            onRetry,
            onReset,
            this.changed,
            defaultMask,
            composer,
            changed,
        )
    }
}

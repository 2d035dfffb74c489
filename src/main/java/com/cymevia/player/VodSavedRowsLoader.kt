package com.cymevia.player

/** Builds the saved rows from the bound browse data. */
suspend fun loadVodSavedRows(binding: VodBrowseBinding, sidebar: String): List<VodSavedRow> =
    vodSavedRows(
        index = binding.index,
        section = sidebar,
        episodes = binding.episodes,
        positions = binding.positions,
        durations = binding.durations,
    )

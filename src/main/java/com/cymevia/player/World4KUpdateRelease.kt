package com.cymevia.player

// An update offer read from the update manifest.
data class World4KUpdateRelease(
    val channel: String,
    val versionName: String,
    val versionCode: Long,
    val downloadUrl: String,
    val notes: String,
    val mandatory: Boolean,
    val packageName: String = "",
    val sha256: String = "",
    // Optional per-language release notes.
    val localizedNotes: Map<String, String> = emptyMap()
)

package com.cymevia.player

// Update manifest endpoint used by World4KUpdateChecker.
object World4KUpdateConfig {
    const val MANIFEST_URL = "https://service.example/device-api/app-updates"
}

/*
 * Turns raw track language codes into English display names and builds subtitle labels from Media3
 * formats. A lazily built table maps two- and three-letter codes to the tag Locale understands.
 * fullTrackLanguage normalizes input, rewrites its first subtag through that table and asks Locale
 * for an English name. subtitleTrackLabel joins that name, the format label, role and forced flags
 * and a numbered fallback with dots.
 */
package com.cymevia.player

import androidx.media3.common.C
import androidx.media3.common.Format
import java.util.Locale

/**
 * Later puts overwrite earlier ones, so the fixed entries below win over platform-derived ones.
 */
private val isoLanguages: Map<String, String> by lazy {
    buildMap {
        Locale.getISOLanguages().forEach { tag ->
            put(tag, tag)
            // isO3Language may throw when no three-letter code exists; then only the tag maps to
            // itself. Example: "de" also adds "deu" to "de".
            runCatching { Locale(tag).isO3Language }.getOrNull()?.takeIf(String::isNotBlank)?.let {
                put(it, tag)
            }
        }
        put("fil", "fil")
        put("yue", "yue")
        put("cmn", "zh")
        // ISO 639-2/B codes.
        putAll(
            mapOf(
                "fre" to "fr",
                "ger" to "de",
                "cze" to "cs",
                "dut" to "nl",
                "gre" to "el",
                "rum" to "ro",
                "chi" to "zh",
                "wel" to "cy",
                "alb" to "sq",
                "slo" to "sk",
                "baq" to "eu",
            ),
        )
    }
}

fun fullTrackLanguage(raw: String?): String? {
    // Example: " PT_br " becomes "pt-br".
    val normalized = raw?.trim()?.replace('_', '-')?.lowercase(Locale.ROOT)
    if (normalized.isNullOrBlank() || normalized in listOf("und", "unknown", "null")) return null
    // Three fixed codes map straight to a tag; otherwise only the first subtag is looked up, so
    // "fre-ca" becomes "fr-ca" and an unknown first subtag makes the whole result null.
    val tag = mapOf("hbs-hrv" to "hr", "ms-ind" to "id", "no-nob" to "nb")[normalized] ?: normalized.split('-').let { parts ->
        val language = isoLanguages[parts.first()] ?: return null
        (listOf(language) + parts.drop(1)).joinToString("-")
    }
    // "fr-ca" yields "French (Canada)"; a blank name becomes null.
    return Locale.forLanguageTag(tag).getDisplayName(Locale.ENGLISH).ifBlank { null }
}

fun subtitleTrackLabel(format: Format, index: Int): String {
    val hint = format.label?.trim().orEmpty()
    val language = fullTrackLanguage(format.language) ?: fullTrackLanguage(hint)
    // Language name, else a label that is neither blank nor "SDH", else "Unknown language".
    val parts = mutableListOf(language ?: hint.takeUnless { it.isBlank() || it.equals("SDH", true) } ?: "Unknown language")
    // Example: language "en" with label "Commentary" gives "English · Commentary".
    if (hint.isNotBlank() && fullTrackLanguage(hint) == null && !parts.first().equals(hint, true)) parts += hint
    if (format.roleFlags and (C.ROLE_FLAG_CAPTION or C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0 && parts.none { it.contains("SDH", true) }) parts += "SDH"
    if (format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 && parts.none { "forced" in it.lowercase(Locale.ROOT) }) parts += "Forced"
    // One-based, so index 0 shows as "Track 1".
    if (language == null && hint.isBlank()) parts += "Track ${index + 1}"
    return parts.distinct().joinToString(" · ")
}

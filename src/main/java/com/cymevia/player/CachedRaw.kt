/*
 * Reads the saved playlist text, or an empty string when nothing is saved.
 */
package com.cymevia.player

import android.content.SharedPreferences

fun cachedRaw(prefs: SharedPreferences): String = prefs.getString("playlist", "") ?: ""

/*
 * Stores a source's expiry epoch; days rounds any partial remaining day up, never below zero.
 */
package com.cymevia.player

import kotlin.math.ceil

data class SourceExpiry(
    val id: String,
    val name: String,
    val kind: String,
    val epoch: Long = 0
) { fun days(now: Long) = ceil((epoch - now) / 86_400.0).toInt().coerceAtLeast(0) }

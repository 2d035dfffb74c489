/*
 * Immutable value holder pairing a request with device identifiers, keys, status, expiry and
 * sources.
 */
package com.cymevia.player

/**
 * The last two fields have defaults, so callers may omit them; generated equality compares all ten
 * fields.
 */
data class ActivationTransferReceipt(
    val requestId: String,
    val deviceId: String,
    val mac: String,
    val deviceKey: String,
    val restoreKey: String,
    val status: String,
    val expires: String,
    val sources: String,
    val activatedAt: String = "",
    val contentEpoch: Long = 0L
)

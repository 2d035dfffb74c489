package com.cymevia.player

/**
 * Verifies update signer identity without treating read errors as implicit pass.
 *
 * Empty [modernArchive]/[modernInstalled] sets are treated as missing.
 * [readLegacyArchive]/[readLegacyInstalled] are only invoked when needed; their failures
 * propagate to the caller (never fail-open).
 */
inline fun verifyUpdateSignerSets(
    modernArchive: Set<String>?,
    modernInstalled: Set<String>?,
    readLegacyArchive: () -> Set<String>?,
    readLegacyInstalled: () -> Set<String>?,
) {
    val archive = modernArchive?.takeIf { it.isNotEmpty() }
    val installed = modernInstalled?.takeIf { it.isNotEmpty() }
    // With both modern sets present the lambdas never run; set equality ignores order.
    if (archive != null && installed != null) {
        if (archive != installed) throw IllegalArgumentException("SIGNATURE")
        return
    }
    // A single missing modern set still forces both legacy reads, and the present one must equal
    // its legacy counterpart.
    val legacyArchive = readLegacyArchive()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalStateException("CERTIFICATE_READ")
    val legacyInstalled = readLegacyInstalled()?.takeIf { it.isNotEmpty() }
        ?: throw IllegalStateException("CERTIFICATE_READ")
    if (archive != null && archive != legacyArchive) throw IllegalArgumentException("SIGNATURE")
    if (installed != null && installed != legacyInstalled) throw IllegalArgumentException("SIGNATURE")
    if (legacyArchive != legacyInstalled) throw IllegalArgumentException("SIGNATURE")
}

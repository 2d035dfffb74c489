/*
 * Fingerprints the signing certificates of a downloaded APK and of the running app as sets of
 * SHA-256 hex strings, then passes both to verifyUpdateSignerSets. On API 28 and later the
 * signing-certificate sets are read eagerly, and below that both stay null. The older signature
 * lookups are passed as lambdas, so they run only if verifyUpdateSignerSets calls them.
 */
package com.cymevia.player

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

internal object World4KUpdateSigning {
    /**
     * Returns null rather than an empty set for a missing or empty array. Each signature becomes
     * 64 lowercase hex characters, and duplicate certificates collapse into one entry.
     */
    private fun ids(signing: Array<Signature>?): Set<String>? {
        if (signing == null || signing.isEmpty()) return null
        return signing.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }
    fun verify(context: Context, apk: File) {
        val manager = context.packageManager
        var archive: Set<String>? = null
        var installed: Set<String>? = null
        if (Build.VERSION.SDK_INT >= 28) {
            // Any exception thrown by the lookup becomes null.
            archive = runCatching {
                ids(manager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)?.signingInfo?.apkContentsSigners)
            }.getOrNull()
            installed = runCatching {
                @Suppress("DEPRECATION")
                ids(manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners)
            }.getOrNull()
        }
        verifyUpdateSignerSets(
            archive,
            installed,
            {
                runCatching {
                    @Suppress("DEPRECATION")
                    ids(manager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)?.signatures)
                }.getOrNull()
            },
            {
                runCatching {
                    @Suppress("DEPRECATION")
                    ids(manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures)
                }.getOrNull()
            }
        )
    }
}

/*
 * Works out whether the manifest service offers a newer build of this app. check reads the
 * installed version code, adds the URL-encoded package name to the manifest URL, reads the body
 * through readManifest and passes it to parseUpdateRelease with the install channel; that nullable
 * result is returned unchanged. installChannel picks the installer lookup that fits the running
 * SDK level. A non-2xx status or a read failure is thrown to the caller.
 */
package com.cymevia.player

import android.content.Context
import android.net.Uri
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL

// Update manifest endpoint.
private const val MANIFEST_URL = World4KUpdateConfig.MANIFEST_URL

object World4KUpdateChecker {
    // True when the manifest endpoint uses HTTPS.
    fun isConfigured(): Boolean = MANIFEST_URL.startsWith("https://")

    // Returns "play" for Play Store installs, otherwise "apk".
    fun installChannel(context: Context): String {
        // Any exception from the installer lookup becomes null, which is reported as "apk".
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (_: Exception) {
            null
        }
        // For example, an installer of "com.android.vending" gives "play", while null or any other
        // installer gives "apk".
        return if (installer == "com.android.vending") "play" else "apk"
    }

    // Fetches the manifest without following redirects; the response body is bounded to 64 000 bytes.
    private fun readManifest(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                instanceFollowRedirects = false
                connectTimeout = 6_000
                readTimeout = 8_000
                useCaches = false
                setRequestProperty("Accept", "application/json")
            }
            // Redirects are switched off, so a 3xx reply also ends up here and error() throws
            // IllegalStateException.
            if (connection.responseCode !in 200..299) error("Update service unavailable")
            return connection.inputStream.use { BoundedApiResponse.read(it, 64_000) }
        } finally {
            // This runs on both success and failure, so the connection is released even when the
            // status check throws.
            connection.disconnect()
        }
    }

    fun check(context: Context): World4KUpdateRelease? {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From API 28 the long code is used; older releases widen the deprecated int code.
        val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        val url = MANIFEST_URL + "?package=" + Uri.encode(context.packageName)
        return parseUpdateRelease(readManifest(url), context.packageName, currentCode, installChannel(context))
    }
}

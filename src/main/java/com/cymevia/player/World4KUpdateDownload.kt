/*
 * Downloads, checks and installs update APKs kept under filesDir/updates. fetch runs under one
 * lock shared by every instance and either reuses a cached file or clears the folder, downloads
 * through SecureApkTransfer and verifies the result; a file that fails verification is deleted.
 * install opens the file named by file(release) through FileProvider, so it should only run after
 * fetch has produced a verified file. verify reads the whole file again on each call.
 */
package com.cymevia.player

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Owns the private APK cache and enforces byte size before a package is handed to Android's installer.
class World4KUpdateDownload(private val context: Context) {
    // One update transfer may run at a time.
    companion object {
        /**
         * This lives in the companion object, so separate instances in one process still wait on
         * the same lock.
         */
        private val transferLock = Mutex()
    }

    /**
     * The getter rebuilds the path and calls mkdirs on every access.
     */
    private val folder: File get() = File(context.filesDir, "updates").also { it.mkdirs() }
    /**
     * For example, versionCode 42 with a hash starting "abcdef012345…" gives
     * "world4k-42-abcdef012345.apk".
     */
    fun file(release: World4KUpdateRelease): File = File(folder, "world4k-${release.versionCode}-${release.sha256.take(12)}.apk")

    // Reuses a verified cached APK, verifies before reporting 100%, and keeps only the selected APK in the private cache.
    suspend fun fetch(release: World4KUpdateRelease, progress: (Int) -> Unit) {
        transferLock.withLock {
            // Only releases for sideloaded builds of this exact package are accepted.
            if (release.channel != "apk" || release.packageName != context.packageName) throw IllegalArgumentException("PACKAGE")
            currentCoroutineContext().ensureActive()
            val destination = file(release)
            if (destination.isFile) {
                // A cached file that passes verify ends fetch early; the lock is still released
                // because withLock is inline. Cancellation is rethrown rather than treated as a
                // bad file. Any other failure deletes the file and falls through to a fresh
                // download.
                try { verify(release); progress(100); return } catch (error: CancellationException) { throw error } catch (_: Exception) { destination.delete() }
            }
            // Removes every other cached file so only the target APK stays in the folder; a null
            // listing does nothing.
            folder.listFiles()?.filter { it.isFile && it != destination }?.forEach { it.delete() }
            // The cancellation callback is not a suspend function, so the caller's context is
            // captured here for it to check.
            val caller = currentCoroutineContext()
            SecureApkTransfer.fetch(release.downloadUrl, destination, progress, { caller.ensureActive() })
            try {
                verify(release)
                progress(100)
            } catch (error: Exception) {
                destination.delete()
                throw error
            }
        }
    }

    // Checks size, hash, package name, strict version upgrade and signer of the cached APK before installation.
    fun verify(release: World4KUpdateRelease) {
        val destination = file(release)
        // 300L shl 20 is 314,572,800 bytes (300 MiB); empty files are rejected as well.
        if (!destination.isFile || destination.length() !in 1..(300L shl 20)) throw IllegalArgumentException("SIZE")
        val digest = MessageDigest.getInstance("SHA-256")
        destination.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        // Each byte becomes two lowercase hex digits and the strings must match exactly, so
        // release.sha256 must be in lowercase hex.
        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) throw IllegalArgumentException("HASH")
        val archive = context.packageManager.getPackageArchiveInfo(destination.absolutePath, 0) ?: throw IllegalStateException("NOT_APK")
        val installed = context.packageManager.getPackageInfo(context.packageName, 0)
        // The archive must name both the running app and the package the release claims.
        if (archive.packageName != context.packageName || archive.packageName != release.packageName) throw IllegalArgumentException("PACKAGE")
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.longVersionCode else @Suppress("DEPRECATION") archive.versionCode.toLong()
        val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.longVersionCode else @Suppress("DEPRECATION") installed.versionCode.toLong()
        // For example, with 41 installed and a release of 42, an archive of 42 passes, while 41 or
        // 43 fails.
        if (code != release.versionCode || code <= currentCode) throw IllegalArgumentException("VERSION")
        // The signature check is delegated to World4KUpdateSigning.
        World4KUpdateSigning.verify(context, destination)
    }

    // Without install permission, opens the first available settings screen and returns false; otherwise tries ACTION_VIEW,
    // then INSTALL_PACKAGE, and returns true once the installer is started.
    fun install(release: World4KUpdateRelease): Boolean {
        // Only API 26 and later have a per-app permission to install unknown apps; older versions
        // go straight to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            val candidates = listOf(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
                Intent(Settings.ACTION_SECURITY_SETTINGS),
                Intent(Settings.ACTION_SETTINGS)
            )
            // The settings screens are tried in order, and the first one that opens returns false.
            for (settings in candidates) {
                try { context.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return false } catch (_: ActivityNotFoundException) {
                } catch (_: SecurityException) {
                }
            }
            throw IllegalStateException("PERMISSION")
        }
        // The authority has to match a FileProvider declared for the app; if it does not,
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file(release))
        listOf(Intent.ACTION_VIEW, "android.intent.action.INSTALL_PACKAGE").forEach { action ->
            val intent = Intent(action).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The URI is also placed in ClipData so that the read grant reaches it there too.
            intent.clipData = ClipData.newRawUri("APK", uri)
            try { context.startActivity(intent); return true } catch (_: ActivityNotFoundException) {
            }
        }
        // This is reached only when neither install action has a matching activity.
        throw IllegalStateException("INSTALLER")
    }
}

package com.cymevia.player

import android.content.Context
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.DeviceApiTask
import unnamed.DeviceRegistrar

/**
 * The device backend. DeviceRegistrar registers the device and sends the device actions with the
 * stored credentials; DeviceApiTask runs the transfer, recovery and online-subtitle routes.
 */
object World4KDeviceApi {
    data class Result(val success: Boolean, val message: String, val json: String = "")

    fun configured(context: Context): Boolean = DeviceRegistrar.isDeviceSetUp(context)

    /** status, redeem, playlists, heartbeat or reseller-transfer-code, with the stored credentials. */
    fun call(
        context: Context,
        action: String,
        code: String? = null,
        online: Boolean? = null,
        presenceStamp: String = "",
    ): Result = execute(context, 0, "action" to action, "code" to code, "online" to online, "presence" to presenceStamp)

    fun ensureRegistered(context: Context): Result = DeviceRegistrar.sharedInstance20.register(context)

    fun transfer(context: Context, restoreKey: String, sourceMac: String): Result =
        execute(context, 3, "restoreKey" to restoreKey, "sourceMac" to sourceMac)

    /** Registers again with the previous device's MAC, Device Key and Restore Key. */
    fun recoverInstallation(context: Context, mac: String, deviceKey: String, restoreKey: String): Result =
        execute(context, 4, "mac" to mac, "deviceKey" to deviceKey, "restoreKey" to restoreKey)

    /** The Restore Key stored encrypted in recovery_iv and recovery_data; null when missing or unreadable. */
    fun recoveryKey(context: Context): String? = runCatching {
        val preferences = context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE)
        val iv = preferences.getString("recovery_iv", null) ?: return null
        val data = preferences.getString("recovery_data", null) ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, DeviceRegistrar.getOrCreateKey(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
    }.getOrNull()

    /** Backs up the local sources, then the saved state; true when both are held by the backend. */
    suspend fun backupDeviceState(context: Context): Boolean = withContext(Dispatchers.IO) {
        DeviceRegistrar.sharedInstance20.restoreRecoveryIfReady(context)
    }

    /** online-subtitles/search or online-subtitles/download with the request's fields. */
    fun onlineSubtitles(context: Context, action: String, request: JSONObject): Result =
        execute(context, 2, "action" to action, "data" to request.toString())

    private fun execute(context: Context, kind: Int, vararg arguments: Pair<String, Any?>): Result =
        DeviceApiTask(context, MethodCall(mapOf(*arguments)), kind).execute() as Result
}

/*
 * Keeps the device marked online with the device API: a daemon thread sends an online heartbeat
 * every 15 seconds while started, and one offline heartbeat on stop. Each online heartbeat carries
 * the presence stamp from the last successful reply. refresh does nothing until start has run.
 */
package com.cymevia.player

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object DevicePresence {
    /**
     * With a single thread, every send runs one after another, so stamp and lastOnlineAttempt are
     * only touched from this thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "world4k-presence").apply { isDaemon = true } }
    private var timer: ScheduledFuture<*>? = null
    private var stamp = ""
    private var lastOnlineAttempt = 0L

    @Synchronized fun start(context: Context) {
        if (timer != null) return
        timer = executor.scheduleAtFixedRate({ send(context, true) }, 0, 15, TimeUnit.SECONDS)
    }

    @Synchronized fun refresh(context: Context) {
        if (timer == null) return
        executor.execute { send(context, true) }
    }

    @Synchronized fun stop(context: Context) {
        timer?.cancel(false)
        timer = null
        // cancel(false) lets a running tick finish, and the offline heartbeat is queued behind it.
        executor.execute { send(context, false) }
    }

    private fun send(context: Context, online: Boolean) {
        if (!World4KDeviceApi.configured(context)) return
        val now = SystemClock.elapsedRealtime()
        if (online) {
            // Online heartbeats are throttled to the adaptive polling interval.
            if (lastOnlineAttempt != 0L && now - lastOnlineAttempt < AdaptivePolling.intervalMillis(context)) {
                return
            }
            lastOnlineAttempt = now
        } else {
            // The reset means the first online heartbeat after a restart is sent without
            // throttling.
            lastOnlineAttempt = 0L
        }
        // runCatching swallows any failure. A failed or unparsable online reply leaves the
        // previous stamp in place.
        runCatching {
            val result = World4KDeviceApi.call(context, "heartbeat", null, online, stamp)
            if (result.success && online) stamp = JSONObject(result.json).optString("presence_stamp")
            if (!online) stamp = ""
        }
    }
}

/*
 * Gates content on activation state: permitsContent holds the checks, hasContentAccess runs them
 * on the stored state, and the composable guard only picks a branch.
 */
package com.cymevia.player

import android.content.Context
import androidx.compose.runtime.Composable

fun PanelActivationState.permitsContent(
    now: Long,
    launchStartedAt: Long,
): Boolean {
    // Needs a check made during this launch, no error, an active or trial status and a future
    // expiry; a missing expiry means no access.
    return checkedAt >= launchStartedAt && checkedAt > 0 && error.isBlank() &&
        effectiveStatus(now) in setOf("active", "trial") && (expiryMillis()?.let { it > now } ?: false)
}

/** [permitsContent] over the stored panel status, for callers outside composition. */
fun hasContentAccess(context: Context, launchStartedAt: Long): Boolean =
    readPanelActivation(context.getSharedPreferences("world4k_panel_device", Context.MODE_PRIVATE))
        .permitsContent(System.currentTimeMillis(), launchStartedAt)

@Composable
fun ActivationAccessGuard(unlocked: Boolean, locked: @Composable () -> Unit, content: @Composable () -> Unit) {
    if (unlocked) content() else locked()
}

fun PanelActivationState.shouldAutoEnter(page: String, now: Long, launchStartedAt: Long): Boolean {
    // A trial status passes permitsContent but never auto-enters.
    return page == "Welcome" && permitsContent(now, launchStartedAt) && effectiveStatus(now) == "active"
}

/*
 * Draws the start-up panel: the logo and the current stage text, then either a spinner or the
 * failure message with two buttons. Only the failure value picks the branch, so the caller
 * switches between loading and failed just by setting or clearing it. The focus requester is
 * remembered across recompositions and attached to Retry. The effect keyed on failure asks for
 * focus each time a different failure text appears.
 */
package com.cymevia.player

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Full-screen start-up screen. While failure is null it shows the stage being loaded; otherwise
 * the failure with Retry and a second way on (changing the playlist).
 */
@Composable
fun SmartStartupScreen(
    stage: String,
    failure: String?,
    onRetry: () -> Unit,
    onSecondary: () -> Unit,
) {
    // Remembered, so the same requester survives recomposition; it only has a target while the
    // failure branch puts Retry on screen.
    val retryFocus = remember { FocusRequester() }
    // The outer 24dp padding keeps the panel off the screen edges, and the panel is centred in the
    // space that remains.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // The panel takes the full width up to 560dp. The background comes before the inner
        // padding, so that padding sits inside the rounded panel.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .background(Panel, RoundedCornerShape(16.dp))
                .padding(24.dp)
                .testTag("startup_screen"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.world4k_official_logo),
                contentDescription = "WORLD 4K PLAYER official logo",
                modifier = Modifier.size(96.dp),
            )
            // The stage stays visible in both branches, above the spinner or the failure text.
            Text(stage, color = Color.White, textAlign = TextAlign.Center)
            // Null means still loading; any string, even an empty one, shows the failure branch.
            if (failure == null) {
                CircularProgressIndicator(color = Gold)
            } else {
                // Long messages are cut to six lines with an ellipsis.
                Text(
                    failure,
                    modifier = Modifier.testTag("startup_failure"),
                    color = Muted,
                    textAlign = TextAlign.Center,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Retry is the filled button and carries the focus requester that the effect
                    // below targets.
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.focusRequester(retryFocus),
                        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Color.Black),
                    ) { Text(tr("Retry")) }
                    // The label says Change Playlist, but the action is whatever the caller passes
                    // as onSecondary.
                    OutlinedButton(onClick = onSecondary, border = BorderStroke(1.dp, Gold)) {
                        Text(tr("Change Playlist"), color = Gold)
                    }
                }
                // A failure moves the D-pad focus to Retry.
                LaunchedEffect(failure) { retryFocus.requestFocus() }
            }
        }
    }
}

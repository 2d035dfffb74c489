package com.cymevia.player

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

@Composable
private fun World4KAppContentPage(
    accessState: PanelActivationState,
    accessLaunchStartedAt: Long,
    context: Context,
    page: MutableState<String>,
) {
    Box(Modifier.fillMaxSize().background(Black)) {
        // Crop fills the page, trimming the backdrop rather than letterboxing it.
        Image(
            painterResource(R.drawable.world4k_gold_backdrop),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Back presses are swallowed on this page.
        BackHandler { }
        // An active access state that was last checked before this launch is still being re-checked.
        if (accessState.status == "active" && accessState.error.isBlank() && accessState.checkedAt < accessLaunchStartedAt) {
            // Both callbacks do nothing, so this screen waits until the access state changes.
            SmartStartupScreen(tr("Loading…"), null, {}, {})
        } else {
            // Continuing opens Home only when content access passes for this launch; otherwise the
            // page stays here.
            ActivationWelcomeScreen(
                { if (hasContentAccess(context, accessLaunchStartedAt)) page.value = "Home" },
                { page.value = "Activation" },
                false,
            )
        }
    }
}

/** The page shown while content is locked: the Welcome screen, or the loading screen meanwhile. */
internal class World4KAccessLockedContent(
    private val accessState: PanelActivationState,
    private val accessLaunchStartedAt: Long,
    private val context: Context,
    private val page: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        World4KAppContentPage(accessState, accessLaunchStartedAt, context, page)
    }
}

/*
 * UpdateReleaseContentLambda holds thirteen values and passes them in the same order to
 * updateReleaseContent, so the update panel can be drawn again with identical inputs.
 */
package com.cymevia.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

class UpdateReleaseContentLambda(
    val checkingUpdate: Boolean,
    val downloading: Boolean,
    val installing: Boolean,
    val ready: Boolean,
    val version: String,
    val notes: String,
    val mandatory: Boolean,
    val progress: Float,
    val steps: List<*>,
    val release: World4KUpdateRelease,
    val onInstall: Function0<Unit>,
    val onLater: Function1<Any?, Unit>,
    val content: @Composable ColumnScope.() -> Unit
) {
    /**
     * Four Booleans lead the list and two Strings follow, so swapping neighbours still compiles
     * but gives each flag or text the wrong meaning. Keep this order in step with
     * updateReleaseContent.
     */
    @Composable
    operator fun invoke(): Unit =
        updateReleaseContent(
            this.checkingUpdate,
            this.downloading,
            this.installing,
            this.ready,
            this.version,
            this.notes,
            this.mandatory,
            this.progress,
            this.steps,
            this.release,
            this.onInstall,
            this.onLater,
            this.content
        )
}

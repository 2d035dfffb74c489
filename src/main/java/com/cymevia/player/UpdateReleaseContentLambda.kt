package com.cymevia.player

import androidx.compose.runtime.Composer

/**
 * Holds the update flags, progress and release so updateReleaseContent can be called again
 * unchanged. The four leading Booleans share one type, so their order must match the target
 * exactly.
 */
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
    val content: Function3<Any?, Any?, Any?, Unit>,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Composer and force are appended after the three stored flag words.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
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
            this.content,
            this.firstFlags,
            this.secondFlags,
            this.thirdFlags,
            composer,
            force
        )
}

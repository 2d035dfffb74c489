package com.cymevia.player

import androidx.compose.runtime.Composer

/**
 * minValue, maxValue and step each sit just before their own callback, and the pairing depends on
 * that order.
 */
class ValueControlsContentLambda(
    val enabled: Boolean,
    val onChange: Function1<Any?, Unit>,
    val minValue: Int,
    val onMin: Function1<Any?, Unit>,
    val maxValue: Int,
    val onMax: Function1<Any?, Unit>,
    val step: Int,
    val onStep: Function1<Any?, Unit>,
    val label: String,
    val onStart: Function0<Unit>,
    val onStop: Function0<Unit>,
    val onReset: Function0<Unit>,
    val firstFlags: Int,
    val secondFlags: Int,
    val thirdFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * onStart, onStop and onReset are adjacent Function0 values, so swapping them compiles but
     * triggers the wrong action.
     */
    override fun invoke(composer: Composer, force: Int): Unit =
        valueControlsContent(
            this.enabled,
            this.onChange,
            this.minValue,
            this.onMin,
            this.maxValue,
            this.onMax,
            this.step,
            this.onStep,
            this.label,
            this.onStart,
            this.onStop,
            this.onReset,
            this.firstFlags,
            this.secondFlags,
            this.thirdFlags,
            composer,
            force
        )
}

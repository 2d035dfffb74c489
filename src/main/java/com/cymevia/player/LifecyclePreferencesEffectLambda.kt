/*
 * LifecyclePreferencesEffectLambda holds a lifecycle owner, context, preferences, a coroutine
 * scope and several state holders, so a DisposableEffect can run lifecyclePreferencesEffect with
 * them. invoke adds the effect scope as the last argument and returns that function's
 * DisposableEffectResult unchanged.
 */
package com.cymevia.player

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope

class LifecyclePreferencesEffectLambda(
    val lifecycleOwner: LifecycleOwner,
    val context: Context,
    val state: State<*>,
    val coroutineScope: CoroutineScope,
    val firstState: MutableState<*>,
    val preferences: SharedPreferences,
    val secondState: MutableState<*>,
    val firstIntState: MutableIntState,
    val thirdState: MutableState<*>,
    val secondIntState: MutableIntState
) : Function1<DisposableEffectScope, DisposableEffectResult> {
    /**
     * The three MutableState holders share a type, as do the two MutableIntState holders, so
     * reordering them still compiles but hands each to the wrong parameter.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        lifecyclePreferencesEffect(
            this.lifecycleOwner,
            this.context,
            this.state,
            this.coroutineScope,
            this.firstState,
            this.preferences,
            this.secondState,
            this.firstIntState,
            this.thirdState,
            this.secondIntState,
            effectScope
        )
}

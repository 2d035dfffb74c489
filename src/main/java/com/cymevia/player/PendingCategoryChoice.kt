/*
 * A no-argument callback that writes its fixed group into pendingCategory each time it is invoked.
 */
package com.cymevia.player

import androidx.compose.runtime.MutableState

internal class PendingCategoryChoice(
    private val group: String,
    private val pendingCategory: MutableState<String>,
) : Function0<Unit> {
  public override fun invoke() {
    pendingCategory.value = group
  }
}

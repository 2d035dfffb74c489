/*
 * Holds a source panel choice: its label, whether current, and callback.
 */
package com.cymevia.player

data class SourcePanelOption(val label: String, val current: Boolean, val action: () -> Unit)

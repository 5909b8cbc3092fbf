/*
 * Applies the toggle by replacing the state with a copy; only confidenceDisplayAwake changes,
 * other settings carry over.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceDisplayAwakeListener(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidenceDisplayAwake = checked)
    }
}

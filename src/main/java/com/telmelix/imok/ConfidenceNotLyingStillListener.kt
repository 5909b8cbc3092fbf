/*
 * Replaces the held settings with a copy whose confidenceNotLyingStill is the toggled value;
 * nothing else changes.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceNotLyingStillListener(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidenceNotLyingStill = checked)
    }
}

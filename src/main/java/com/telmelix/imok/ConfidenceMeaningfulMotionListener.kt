/*
 * Each toggle writes a new AppSettings copy so Compose notices; only confidenceMeaningfulMotion
 * takes the new value.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceMeaningfulMotionListener(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidenceMeaningfulMotion = checked)
    }
}

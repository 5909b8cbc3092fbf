/*
 * Slider-style toggle callback that stores the checked flag as `confidenceMeaningfulMotion` in the
 * settings state.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceSettingListener4(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidenceMeaningfulMotion = checked)
    }
}

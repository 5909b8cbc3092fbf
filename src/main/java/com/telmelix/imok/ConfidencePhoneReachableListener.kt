/*
 * Stores the toggle as a new AppSettings copy so Compose sees it; only confidencePhoneReachable
 * differs.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidencePhoneReachableListener(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidencePhoneReachable = checked)
    }
}

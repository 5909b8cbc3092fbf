/*
 * Stores the toggled switch as a new AppSettings copy so Compose sees it; only
 * confidenceActuallyUsing changes.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceActuallyUsingListener(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidenceActuallyUsing = checked)
    }
}

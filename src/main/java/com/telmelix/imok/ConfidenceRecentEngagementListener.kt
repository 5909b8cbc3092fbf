/*
 * Writes a new copy of the settings on each toggle; only confidenceRecentEngagement changes, so
 * Compose recomposes.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceRecentEngagementListener(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidenceRecentEngagement = checked)
    }
}

/*
 * Writes a fresh AppSettings copy on each toggle so Compose recomposes; only
 * confidenceAttentiveFocus differs from before.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceAttentiveFocusListener(private val state: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        val cur = state.value
        state.value = cur.copy(confidenceAttentiveFocus = checked)
    }
}

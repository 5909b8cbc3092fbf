/*
 * Collapses the history view by setting the shared expanded flag to false, whatever the tap
 * offset.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class HistoryCollapseAction(
    val historyExpanded: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        historyExpanded.value = false
    }
}

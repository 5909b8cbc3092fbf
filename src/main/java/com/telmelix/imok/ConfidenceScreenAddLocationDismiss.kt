/*
 * Invoking this handler sets the shared showAddLocation flag to false, hiding what reads it.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceScreenAddLocationDismiss(
    private val showAddLocation: MutableState<Boolean>,
) : () -> Unit {
    @Suppress("ComposableFunctionBody")
    override fun invoke() {
        showAddLocation.value = false
    }
}

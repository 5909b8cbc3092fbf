/*
 * Invoking sets the shared Compose Boolean state to true; repeated calls leave it true.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ShowAddLocationAction(
    private val showAddLocation: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAddLocation.value = true
    }
}

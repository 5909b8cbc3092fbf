/*
 * Invoking writes its TrustedLocation into the shared nullable Compose state, replacing any value
 * held before.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class DeleteLocationAction(
    private val loc: TrustedLocation,
    private val locationToDelete: MutableState<TrustedLocation?>
) : () -> Unit {
    override fun invoke() {
        locationToDelete.value = loc
    }
}

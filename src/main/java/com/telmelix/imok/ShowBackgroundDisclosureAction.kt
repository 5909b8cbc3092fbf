/*
 * Invoking sets the shared Compose Boolean flag to true; it never resets it to false.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ShowBackgroundDisclosureAction(
    private val showBackgroundDisclosure: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBackgroundDisclosure.value = true
    }
}

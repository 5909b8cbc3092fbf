/*
 * Switches the shared page state to "setup" whenever it is invoked.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class OnboardingReturnToSetup(
    private val pageDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        pageDelegate.value = "setup"
    }
}

/*
 * Stores each new text value straight into the shared email state, with no checks.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class OnboardingEmailChanged(
    private val emailDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        emailDelegate.value = it
    }
}

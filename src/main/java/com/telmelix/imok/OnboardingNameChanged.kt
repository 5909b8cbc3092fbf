/*
 * Stores each new name into shared state and hides the name warning, so typing after a failed
 * submit clears it.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class OnboardingNameChanged(
    private val nameDelegate: MutableState<String>,
    private val showNameWarningDelegate: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameDelegate.value = it
        showNameWarningDelegate.value = false
    }
}

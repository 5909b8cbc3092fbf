/*
 * Stores each new text value into the shared state holding the other party's code.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class OnboardingCodeChanged(
    private val theirCodeDelegate: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        theirCodeDelegate.value = it
    }
}

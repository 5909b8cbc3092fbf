/*
 * Handles the confidence-alerts toggle by replacing the shared settings with an updated copy.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState

internal class ConfidenceToggle(private val settings: MutableState<AppSettings>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Turning alerts on also forces confidenceEnabled to true, while turning them off leaves
        // confidenceEnabled as it was.
        settings.value = settings.value.copy(
            confidenceAlerts = enabled,
            confidenceEnabled = if (enabled) true else settings.value.confidenceEnabled,
        )
    }
}

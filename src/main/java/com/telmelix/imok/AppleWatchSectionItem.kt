/*
 * Renders the Apple Watch settings card. Its heart-rate switch writes a copied AppSettings back
 * into the shared state, which triggers recomposition.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AppleWatchSectionItem(settings: MutableState<AppSettings>) {
    SectionCard("APPLE WATCH") {
        SwitchRow("Heart Rate Monitoring", settings.value.heartRateMonitoring) { settings.value = settings.value.copy(heartRateMonitoring = it) }
        // The low and high thresholds appear only while monitoring is on, and they read the same
        // state that the switch just updated.
        if (settings.value.heartRateMonitoring) {
            ValueRow("Low Threshold", "${settings.value.heartRateLow} bpm")
            ValueRow("High Threshold", "${settings.value.heartRateHigh} bpm")
        }
    }
}

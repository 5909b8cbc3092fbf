package com.telmelix.imok

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Heart-rate section of the schedule setup: the toggle, plus the thresholds while monitoring is on.
@Composable
internal fun ColumnScope.HeartRateSectionContent(local: MutableState<AppSettings>) {
    SwitchRow("Heart Rate Monitoring", local.value.heartRateMonitoring) {
        // Assigning a new copy replaces the state value and triggers recomposition; the thresholds
        // stay stored while monitoring is off.
        local.value = local.value.copy(heartRateMonitoring = it)
    }
    if (local.value.heartRateMonitoring) {
        ValueRow("Low Threshold", "${local.value.heartRateLow} bpm")
        ValueRow("High Threshold", "${local.value.heartRateHigh} bpm")
    }
}

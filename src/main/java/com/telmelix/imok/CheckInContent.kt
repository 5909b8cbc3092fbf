/*
 * Renders the check-in options inside a column. Two toggle rows choose between time-of-day and
 * interval mode by writing a fresh copy of AppSettings into the shared state. The rows below
 * change with the mode read back from that state.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.CheckInContent(settings: MutableState<AppSettings>) {
    // The callback ignores the boolean it receives, so tapping either row always selects its mode.
    // The pair therefore acts like radio buttons.
    ToggleRow(
        label = "Daily at a set time",
        checked = settings.value.checkInMode == CheckInMode.TimeOfDay,
        onCheckedChange = { settings.value = settings.value.copy(checkInMode = CheckInMode.TimeOfDay) }
    )
    ToggleRow(
        label = "At Intervals",
        checked = settings.value.checkInMode == CheckInMode.Interval,
        onCheckedChange = { settings.value = settings.value.copy(checkInMode = CheckInMode.Interval) }
    )
    if (settings.value.checkInMode == CheckInMode.TimeOfDay) {
        ValueRow(
            "Check-in Time",
            formatTime(settings.value.checkInHour, settings.value.checkInMinute)
        )
    }
    // Interval and grace period show fixed text and are not read from settings.
    if (settings.value.checkInMode == CheckInMode.Interval) {
        ValueRow("Interval", "24 hours")
    }
    ValueRow("Grace Period", "1 hour")
}

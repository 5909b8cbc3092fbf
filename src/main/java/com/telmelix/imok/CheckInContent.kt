package com.telmelix.imok

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.CheckInContent(delegate: MutableState<AppSettings>) {
    // Both rows ignore the checked value they receive and always set their own mode. This makes
    // them act as a radio pair: switching off the active row leaves the mode unchanged.
    ToggleRow(
        label = "Daily at a set time",
        checked = delegate.value.checkInMode == CheckInMode.TimeOfDay,
        onCheckedChange = { delegate.value = delegate.value.copy(checkInMode = CheckInMode.TimeOfDay) }
    )
    ToggleRow(
        label = "At Intervals",
        checked = delegate.value.checkInMode == CheckInMode.Interval,
        onCheckedChange = { delegate.value = delegate.value.copy(checkInMode = CheckInMode.Interval) }
    )
    if (delegate.value.checkInMode == CheckInMode.TimeOfDay) {
        ValueRow(
            "Check-in Time",
            formatTime(delegate.value.checkInHour, delegate.value.checkInMinute)
        )
    }
    // Interval and grace period show fixed text and are not read from delegate.
    if (delegate.value.checkInMode == CheckInMode.Interval) {
        ValueRow("Interval", "24 hours")
    }
    ValueRow("Grace Period", "1 hour")
}

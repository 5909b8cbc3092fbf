/*
 * Renders the low-power card: a switch whose icon follows the current setting, with a fixed
 * explanatory note below it.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Battery2Bar
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.LowPowerSectionItem(settings: MutableState<AppSettings>) {
    SectionCard("LOW POWER MODE") {
        // The icon comes from the same value that drives the switch, so it shows Battery2Bar when
        // on and BatteryFull when off, and swaps on the next recomposition.
        SwitchRow(
            "Low Power Mode",
            settings.value.lowPower,
            if (settings.value.lowPower) Icons.Default.Battery2Bar else Icons.Default.BatteryFull
        ) { settings.value = settings.value.copy(lowPower = it) }
        // This note is static muted small text and does not change with the switch state.
        Text(
            "Reduces battery usage by slowing background checks and disabling animations. All safety features remain active.",
            color = White50,
            fontSize = 12.sp,
        )
    }
}

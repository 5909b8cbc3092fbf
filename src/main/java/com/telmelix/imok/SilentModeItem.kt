/*
 * Shows a card with one switch bound to the silentMode flag of a shared AppSettings state,
 * followed by fixed text explaining what that flag does.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.SilentModeItem(settings: MutableState<AppSettings>) {
    SectionCard("SILENT MODE") {
        // Assigning a copied AppSettings rather than changing a field in place is what lets
        // MutableState register the change and recompose readers; all other settings fields carry
        // over unchanged.
        SwitchRow(
            label = "Silent Mode",
            checked = settings.value.silentMode,
            onCheckedChange = { checked ->
                settings.value = settings.value.copy(silentMode = checked)
            }
        )
        Text(
            text = "When enabled, the app sends no notifications, reminders, or alerts to you. At your check-in time, Confidence Check-In runs automatically.",
            color = White50, fontSize = 12.sp
        )
    }
}

/*
 * Shows a card with one button that toggles check-in suspension by setting or clearing
 * suspendedUntil in the shared settings state; the button's label and colour follow whether that
 * field is null.
 */
package com.telmelix.imok

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SuspendItem(settings: MutableState<AppSettings>) {
    SectionCard("SUSPEND") {
        // Null means not suspended. A press stores now plus 24 h (24 × 60 × 60 × 1000 = 86,400,000
        // ms) as the deadline, and a press while any deadline is set clears it back to null.
        TextButton(onClick = {
            settings.value = settings.value.copy(suspendedUntil = if (settings.value.suspendedUntil == null) System.currentTimeMillis() + 24 * 60 * 60 * 1000L else null)
        }) { Text(if (settings.value.suspendedUntil == null) "Suspend Check-ins" else "Resume Check-ins", color = if (settings.value.suspendedUntil == null) Gold else SuccessGreen) }
    }
}

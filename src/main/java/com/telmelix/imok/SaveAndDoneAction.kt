package com.telmelix.imok

import androidx.compose.runtime.MutableState

// Hands the edited settings back to the caller, then closes the setup screen.
internal fun saveAndDone(
    onSettingsChange: (AppSettings) -> Unit,
    onDone: () -> Unit,
    local: MutableState<AppSettings>
) {
    // Settings are handed over before onDone runs, so closing cannot skip the save.
    onSettingsChange(local.value)
    onDone()
}

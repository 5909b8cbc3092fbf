package com.telmelix.imok

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Writes a new copy so Compose sees the change; only medications differs.
 */
class MedicationsChanged(private val localState: MutableState<AppSettings>) : (String) -> Unit {
    override fun invoke(it: String) {
        var local by localState
        local = local.copy(medications = it)
    }
}

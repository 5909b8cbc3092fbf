package com.telmelix.imok

import androidx.compose.runtime.MutableFloatState

// Moves the knob by the drag amount, kept within the track.
internal fun dragSlide(dragAmount: Float, maxOffset: Float, offsetX: MutableFloatState) {
    // At 390 with maxOffset 400, a +30 drag lands at 400.
    offsetX.floatValue = (offsetX.floatValue + dragAmount).coerceIn(0f, maxOffset)
}

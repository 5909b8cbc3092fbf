package com.telmelix.imok

import androidx.compose.runtime.MutableFloatState

// A cancelled drag puts the knob back at the start.
internal fun resetSlide(offsetX: MutableFloatState) {
    // A cancel never triggers, however far the knob had travelled.
    offsetX.floatValue = 0f
}

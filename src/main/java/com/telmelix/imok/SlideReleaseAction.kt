package com.telmelix.imok

import androidx.compose.runtime.MutableFloatState

// On release: a slide past 85% of the track snaps to the end and triggers; otherwise the knob returns to the start.
internal fun releaseSlide(maxOffset: Float, onTriggered: () -> Unit, offsetX: MutableFloatState) {
    // With maxOffset 400, a release at 340 or beyond triggers, while 339 springs back.
    if (offsetX.floatValue >= 0.85f * maxOffset) {
        offsetX.floatValue = maxOffset
        onTriggered()
        return
    }
    offsetX.floatValue = 0f
}

/*
 * Stores each Float it receives in lowConfPercentState rounded to an Int, so 42.5 becomes 43.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableIntState
import kotlin.math.roundToInt

internal class LowConfPercentChangeHandler(
    private val lowConfPercentState: MutableIntState
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        lowConfPercentState.intValue = value.roundToInt()
    }
}

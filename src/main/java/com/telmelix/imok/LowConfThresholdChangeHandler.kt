/*
 * Writes each Float into lowConfThresholdState as its nearest Int, so 2.4 becomes 2 and 2.5
 * becomes 3.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableIntState
import kotlin.math.roundToInt

internal class LowConfThresholdChangeHandler(
    private val lowConfThresholdState: MutableIntState
) : Function1<Float, Unit> {
    override fun invoke(value: Float) {
        lowConfThresholdState.intValue = value.roundToInt()
    }
}

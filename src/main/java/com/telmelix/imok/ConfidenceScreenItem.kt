package com.telmelix.imok

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * One lazy-list item that shows and edits the confidence threshold.
 */
internal class ConfidenceScreenItem(private val state: MutableState<AppSettings>) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        SectionCard(null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Confidence Threshold", color = Color.White)
                Text(
                    text = "${(state.value.confidenceThreshold * 100).roundToInt()}%",
                    color = White70,
                    fontFamily = FontFamily.Monospace
                )
            }
            Slider(
                value = state.value.confidenceThreshold.toFloat(),
                onValueChange = remember(state) { ConfidenceThresholdListener(state) },
                valueRange = 0.5f..0.95f,
                steps = 8
            )
            Text(
                "Lower values auto-check-in more easily. Higher values require stronger signals. Default: 70%.",
                color = White70,
                fontSize = 12.sp
            )
        }
    }
}

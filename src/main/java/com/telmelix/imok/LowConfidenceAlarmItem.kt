/*
 * Renders a card in a lazy list that edits two shared integer states: how many reports in a row
 * sound the alarm, and the confidence percent a report must fall below. Each slider reads its
 * state as a float and writes back through a handler built around that same state, so the labels
 * and summary recompose from the new values. The name state only feeds the summary sentence.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Low-confidence alarm section of the contact detail list; a threshold below 1 means the alarm is off.
@Composable
internal fun LazyItemScope.LowConfidenceAlarmItem(
    lowConfThreshold: MutableIntState,
    lowConfPercent: MutableIntState,
    name: MutableState<String>,
) {
    SectionCard("LOW-CONFIDENCE ALARM") {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("Sound the alarm after", color = Color.White)
            // Threshold label: 0 gives "Off" in White50, 1 gives "1 report", and 3 gives "3
            // reports"; any value of 1 or more is drawn in Gold.
            Text(
                if (lowConfThreshold.intValue < 1) "Off" else if (lowConfThreshold.intValue == 1) "1 report" else "${lowConfThreshold.intValue} reports",
                color = if (lowConfThreshold.intValue >= 1) Gold else White50,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Four steps inside 0..5 give six stops: 0, 1, 2, 3, 4, 5. Stop 0 is the "Off" position.
        // A stop can arrive as 0.9999999, so the handler rounds it to the nearest whole number.
        Slider(
            value = lowConfThreshold.intValue.toFloat(),
            onValueChange = LowConfThresholdChangeHandler(lowConfThreshold),
            valueRange = 0f..5f,
            steps = 4,
        )

        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("When confidence is below", color = Color.White)
            // The percent stays Gold even while the alarm is off, so the chosen level remains
            // readable.
            Text(
                "${lowConfPercent.intValue}%",
                color = Gold, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold,
            )
        }
        // Eight steps inside 5..50 give ten stops 5 apart: 5, 10, 15, and so on up to 50.
        Slider(
            value = lowConfPercent.intValue.toFloat(),
            onValueChange = LowConfPercentChangeHandler(lowConfPercent),
            valueRange = 5f..50f,
            steps = 8,
        )

        // A blank name becomes "this person". With threshold 2 and percent 20, the text reads
        // "...stays below 20% for 2 reports in a row."
        Text(
            if (lowConfThreshold.intValue < 1)
                "Slide right to be alerted when ${name.value.ifBlank { "this person" }}'s confidence stays below ${lowConfPercent.intValue}% across several reports in a row."
            else
                "You'll get an alert when ${name.value.ifBlank { "this person" }}'s confidence stays below ${lowConfPercent.intValue}% for ${if (lowConfThreshold.intValue == 1) "1 report" else "${lowConfThreshold.intValue} reports"} in a row.",
            color = White70,
            fontSize = 12.sp,
        )
    }
}

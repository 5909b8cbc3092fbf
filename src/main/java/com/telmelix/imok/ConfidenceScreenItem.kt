/*
 * Renders two cards for a settings list: one edits the auto-check-in confidence threshold held in
 * an `AppSettings` state, the other runs a confidence test and compares its score with that
 * threshold. Both classes share the same kind of `MutableState<AppSettings>`, so a threshold moved
 * on the slider is read again by the test card on its next recomposition, with no new test run.
 * The test card only writes through `onTestNowClick`, which gets the settings and result states to
 * fill, and it renders whatever `ConfidenceTest` that result state holds.
 */
package com.telmelix.imok

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the threshold card as a callable so the caller can hand it the settings state once and
 * invoke it per list item.
 */
internal class ConfidenceScreenItem(private val state: MutableState<AppSettings>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SectionCard(null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Confidence Threshold", color = Color.White)
                // Shows the stored threshold as a rounded percent, for example 0.7 becomes 70%.
                Text(
                    text = "${(state.value.confidenceThreshold * 100).roundToInt()}%",
                    color = White70,
                    fontFamily = FontFamily.Monospace
                )
            }
            // With `steps = 8` the range 0.5 to 0.95 gets 8 stops between its ends, 10 positions
            // in all, each 0.05 apart, so 0.70 is one of them; the listener is kept across
            // recompositions and only rebuilt when a different state object is passed.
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

/** Debug card that runs a confidence test and shows whether it would auto-check-in. */
internal class ConfidenceTestCard(
    private val scope: CoroutineScope,
    private val context: Context,
    private val healthPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    private val localDelegate: MutableState<AppSettings>,
    private val testResultDelegate: MutableState<ConfidenceTest?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionCard("DEBUG") {
            PrimaryTextButton(
                text = "Test Now",
                icon = Icons.Default.PlayCircle,
                onClick = {
                    onTestNowClick(scope, context, healthPermissionLauncher, localDelegate, testResultDelegate)
                }
            )
            // While the result is null, only the button is drawn; everything below appears once a
            // test result has been stored.
            val testResult = testResultDelegate.value
            testResult?.let { test ->
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val local = localDelegate.value
                    // A score equal to the threshold counts as a pass, so a 0.70 score against a
                    // 0.70 threshold shows the check icon.
                    val pass = test.score >= local.confidenceThreshold
                    Icon(
                        imageVector = if (pass) Icons.Default.CheckCircle else Icons.Default.Close,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = if (pass) SuccessGreen else AlertRed
                    )
                    Spacer(Modifier.width(12.dp))
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = if (pass) "Would auto-check-in" else "Would NOT auto-check-in",
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Score: ${(test.score * 100).roundToInt()}% (threshold: ${(local.confidenceThreshold * 100).roundToInt()}%)",
                            color = White70,
                            fontSize = 12.sp
                        )
                        Text(
                            text = "Top signal: ${test.topSignal} · ${test.signalCount} signals averaged",
                            color = White70,
                            fontSize = 12.sp
                        )
                    }
                }
                // Each signal gets a row in the map's iteration order; a value of zero or below
                // reads "No data", while any positive value is shown rounded, so 0.004 displays as
                // 0%.
                for ((k, v) in test.signals) {
                    ValueRow(k, if (v > 0.0) {
                        val pct = (v * 100).roundToInt()
                        "$pct%"
                    } else "No data")
                }
            }
        }
    }
}

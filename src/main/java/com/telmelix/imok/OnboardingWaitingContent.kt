/*
 * Shows the onboarding step where the user waits for the other person: a spinner, a status line,
 * two hint texts and two buttons. The status line follows waitingMessage and falls back to fixed
 * text while it is null. Back writes page directly, while Skip (Demo) hands the same page state to
 * OnboardingReturnToSetup, so both exits go through the caller's page value.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.OnboardingWaitingContent(
    page: MutableState<String>,
    waitingMessage: MutableState<String?>,
) {
    CircularProgressIndicator(
        modifier = Modifier.size(48.dp),
        color = Gold,
    )

    // Only a null waitingMessage shows the default text; any value the caller sets replaces it.
    Text(
        text = waitingMessage.value ?: "Waiting for your loved one...",
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )

    Text(
        text = stringResource(R.string.ask_them_to_connect),
        color = White70,
        textAlign = TextAlign.Center,
    )

    Text(
        text = stringResource(R.string.connected_appears_after),
        color = White50,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )

    // Back writes the literal "entry" into the shared page state instead of calling a handler, so
    // renaming that page key means changing this string too.
    TextButton(onClick = {
        page.value = "entry"
    }) { Text("Back") }

    TextButton(
        onClick = OnboardingReturnToSetup(page),
    ) { Text("Skip (Demo)") }
}

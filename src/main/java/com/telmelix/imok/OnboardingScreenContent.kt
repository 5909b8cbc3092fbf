/*
 * Builds the onboarding form inside a caller's column: name and email fields, the user's own
 * pairing code with its loading and retry states, entry for the other person's code, a connect
 * button, an error line and a back button. All state arrives as MutableState holders owned by the
 * caller. Each recomposition reads their current values, and the handler objects built here
 * receive those same holders. The connect action is given nearly every holder plus the callbacks,
 * while the retry action gets name.value as a plain string.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it must be called inside a Column and its top-level children stack
 * vertically there.
 */
@Composable
fun ColumnScope.OnboardingScreenContent(
    theirCode: MutableState<String>,
    page: MutableState<String>,
    name: MutableState<String>,
    showNameWarning: MutableState<Boolean>,
    email: MutableState<String>,
    myCode: MutableState<String?>,
    codeLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    pairingError: MutableState<String?>,
    userId: String,
    isConnecting: MutableState<Boolean>,
    onSettingsChange: (AppSettings) -> Unit,
    settings: AppSettings,
    onServerPaired: (String, String) -> Unit,
    connectedName: MutableState<String?>,
    connectedUserId: MutableState<String?>,
    waitingMessage: MutableState<String?>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the text fields all row width left after the fixed-size animated button.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // While showNameWarning is true, the heading switches to the warning wording and turns
            // AlertRed.
            Text(
                text = if (showNameWarning.value) "Enter your name" else "What's your name?",
                color = if (showNameWarning.value) AlertRed else Color.White,
                fontWeight = FontWeight.Bold,
            )
            OutlinedTextField(
                value = name.value,
                onValueChange = OnboardingNameChanged(name, showNameWarning),
                label = { Text("Name") },
                singleLine = true,
                colors = darkTextFieldColors(),
            )
            OutlinedTextField(
                value = email.value,
                onValueChange = OnboardingEmailChanged(email),
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                colors = darkTextFieldColors(),
            )
        }
        ImOkAnimatedButton(size = 163, borderWidth = 6, onClick = {})
    }

    Text(
        text = stringResource(R.string.tell_loved_one_number),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
    // Copied to a local so the null check smart-casts, which a MutableState property read cannot
    // do.
    val currentMyCode = myCode.value
    if (currentMyCode != null) {
        DigitCode(currentMyCode)
    } else {
        // Three outcomes: a code shows; otherwise a spinner shows while loading; otherwise a
        // placeholder and a Retry button show.
        if (codeLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(40.dp), color = Gold)
            Text(
                text = stringResource(R.string.obtaining_code),
                color = White70,
                fontSize = 12.sp,
            )
        } else {
            Text(
                text = stringResource(R.string.code_placeholder),
                color = White50,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
            )
            // name.value is read at composition, so the action sees a later name edit only after
            // recomposition rebuilds it.
            TextButton(
                onClick = PairRequestCodeAction(scope, codeLoading, myCode, pairingError, userId, name.value),
                content = { Text("Retry") },
            )
        }
    }

    Text(
        text = stringResource(R.string.enter_loved_one_number),
        color = Color.White,
        fontWeight = FontWeight.Bold,
    )
    DigitCodeInput(theirCode.value, OnboardingCodeChanged(theirCode))

    // Needs exactly four characters: "123" keeps CONNECT disabled, and "1234" enables it if myCode
    // is non-null and no connection is in progress.
    val isValidCode = theirCode.value.length == 4

    // The label reads "Enter Your Name" only when the name is blank and the code has four
    // characters. The button can still be enabled then, so a tap still runs the submit action.
    PrimaryTextButton(
        text = if (name.value.isBlank() && theirCode.value.length == 4) "Enter Your Name" else "CONNECT",
        enabled = isValidCode && myCode.value != null && !isConnecting.value,
        onClick = OnboardingSubmitAction(
            onSettingsChange,
            settings,
            scope,
            name,
            showNameWarning,
            email,
            isConnecting,
            pairingError,
            userId,
            onServerPaired,
            myCode,
            theirCode,
            connectedName,
            connectedUserId,
            page,
            waitingMessage,
        ),
    )

    // The error line shows only while pairingError holds a message; null hides it.
    val currentPairingError = pairingError.value
    if (currentPairingError != null) {
        Text(
            text = currentPairingError,
            color = AlertRed,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    TextButton(
        onClick = pageResetAction(page),
        content = { Text("Back") },
    )
}

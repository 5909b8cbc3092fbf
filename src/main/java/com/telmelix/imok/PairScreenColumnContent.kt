/*
 * Renders the pairing steps of a screen: the user gets their own code from the backend, types the
 * other person's code, and presses connect. Every piece of state is a MutableState passed in by
 * the caller, so the owner keeps it across recompositions while this function reads and writes it
 * through delegates. Backend calls run on the supplied scope, and the connect result either links,
 * starts polling, or shows an error.
 */
package com.telmelix.imok

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.PairScreenColumnContent(
    theirCodeState: MutableState<String>,
    myCodeState: MutableState<String?>,
    loadingCodeState: MutableState<Boolean>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    userId: String,
    userName: String,
    connectingState: MutableState<Boolean>,
    onServerConnected: (String, String) -> Unit,
    connectedState: MutableState<PairConnectResult?>,
    waitingMessageState: MutableState<String?>,
    waitingState: MutableState<Boolean>
) {
    var theirCode by theirCodeState
    var myCode by myCodeState
    var loadingCode by loadingCodeState
    var error by errorState
    var connecting by connectingState
    var connected by connectedState
    var waitingMessage by waitingMessageState
    var waiting by waitingState

    Text(
        stringResource(R.string.tell_loved_one_number),
        color = Color.White, fontWeight = FontWeight.Bold
    )
    // Branch order matters: an existing code wins over the loading flag, so the placeholder and
    // button appear only when there is no code and no fetch running.
    when {
        myCode != null -> DigitCode(code = myCode!!)
        loadingCode -> {
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = Gold
            )
            Text(
                stringResource(R.string.obtaining_code),
                color = White70,
                fontSize = 12.sp
            )
        }
        else -> {
            Text(
                stringResource(R.string.code_placeholder),
                color = White50,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold
            )
            TextButton(onClick = {
                scope.launch {
                    // Set before the suspend call so the spinner replaces the button at once; the
                    // finally resets it whether the fetch succeeds or throws, bringing the button
                    // back with the error shown.
                    loadingCode = true
                    error = null
                    try {
                        myCode = ImOkBackend.fetchPairCode(userId, userName)
                    } catch (e: Exception) {
                        error = e.message ?: "Error"
                    } finally { loadingCode = false }
                }
            }) { Text(stringResource(R.string.get_code), color = Gold) }
        }
    }

    Text(
        stringResource(R.string.enter_loved_one_number),
        color = Color.White, fontWeight = FontWeight.Bold
    )
    // Keying remember on the state object reuses one PairTheirCodeChanged per state instead of
    // making a new callback on each recomposition.
    DigitCodeInput(value = theirCode, onChange = remember(theirCodeState) { PairTheirCodeChanged(theirCodeState) })

    PrimaryTextButton(
        "CONNECT",
        enabled = theirCode.length == 4 && myCode != null && !connecting
    ) {
        // Set synchronously, before launch, so the button disables on the same frame as the tap.
        connecting = true; error = null
        scope.launch {
            try {
                val res = ImOkBackend.connectPair(userId, myCode!!, theirCode, userName)
                when {
                    // linked is checked before waiting, so a result with both set counts as
                    // linked.
                    res.linked -> {
                        connected = res
                        onServerConnected(res.contactName, res.contactUserId)
                    }
                    res.waiting -> {
                        waitingMessage = res.message
                        waiting = true
                        // The same scope and the waiting and connected states go to the polling
                        // call so it can update what this screen shows.
                        pollForPairing(scope, userId, onServerConnected, waitingState, connectedState)
                    }
                    else -> error = res.error ?: "Connection failed."
                }
            } catch (e: Exception) {
                error = e.message ?: "Connection failed. Try again."
            } finally {
                // Runs on every outcome, including the waiting branch, so connecting never stays
                // stuck true.
                connecting = false
            }
        }
    }
    // Shows failures from either the code fetch or the connect; each new attempt clears it first.
    error?.let {
        Text(
            it,
            color = AlertRed,
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

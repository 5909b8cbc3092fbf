/*
 * Runs the pairing submission. It checks the name, saves the settings, then calls
 * ImOkBackend.connectPair in a coroutine and writes the outcome into shared states. The caller
 * owns the MutableState objects, which carry input in and page, error and progress changes out. A
 * linked result moves to the "connected" page, a waiting result moves to "waiting" and starts
 * pollForPairing, and anything else sets an error message.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OnboardingSubmitAction(
    private val onSettingsChange: (AppSettings) -> Unit,
    private val settings: AppSettings,
    private val scope: CoroutineScope,
    private val nameDelegate: MutableState<String>,
    private val showNameWarningDelegate: MutableState<Boolean>,
    private val emailDelegate: MutableState<String>,
    private val isConnectingDelegate: MutableState<Boolean>,
    private val pairingErrorDelegate: MutableState<String?>,
    private val userId: String,
    private val onServerPaired: (String, String) -> Unit,
    private val myCodeDelegate: MutableState<String?>,
    private val theirCodeDelegate: MutableState<String>,
    private val connectedNameDelegate: MutableState<String?>,
    private val connectedUserIdDelegate: MutableState<String?>,
    private val pageDelegate: MutableState<String>,
    private val waitingMessageDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A blank or whitespace-only name shows the warning and returns before settings or the
        // backend are touched.
        if (nameDelegate.value.isBlank()) { showNameWarningDelegate.value = true; return }
        onSettingsChange(settings.copy(userName = nameDelegate.value, userEmail = emailDelegate.value))
        isConnectingDelegate.value = true
        // Clears any earlier error so a stale message is not shown while this attempt runs.
        pairingErrorDelegate.value = null
        scope.launch {
            try {
                // myCodeDelegate must hold a code by now; if it is null, the !! throws and the
                // catch below reports it as the error.
                val result = ImOkBackend.connectPair(
                    userId,
                    myCodeDelegate.value!!,
                    theirCodeDelegate.value,
                    nameDelegate.value
                )
                when {
                    result.linked -> {
                        connectedNameDelegate.value = result.contactName
                        connectedUserIdDelegate.value = result.contactUserId
                        onServerPaired(result.contactName, result.contactUserId)
                        pageDelegate.value = "connected"
                    }
                    result.waiting -> {
                        waitingMessageDelegate.value = result.message
                        pageDelegate.value = "waiting"
                        pollForPairing(scope, userId, onServerPaired, pageDelegate, connectedNameDelegate, connectedUserIdDelegate)
                    }
                    else -> pairingErrorDelegate.value = result.error ?: "Connection failed."
                }
            } catch (e: Exception) {
                // Any exception from the call or from handling the result ends here, using its
                // message or a fallback.
                pairingErrorDelegate.value = e.message ?: "Connection failed. Try again."
            } finally {
                // Runs on every path, so the connecting flag clears after a link, a wait, an error
                // result or an exception.
                isConnectingDelegate.value = false
            }
        }
    }
}

package com.telmelix.imok

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val PAIR_POLL_MS = 2_000L

/** Fetches this user's own code, the same steps as the pair screen's "Get code" button. */
internal fun requestPairCode(
    scope: CoroutineScope,
    loadingCode: MutableState<Boolean>,
    myCode: MutableState<String?>,
    error: MutableState<String?>,
    userId: String,
    userName: String,
) {
    scope.launch {
        loadingCode.value = true
        error.value = null
        try {
            myCode.value = ImOkBackend.fetchPairCode(userId, userName)
        } catch (e: Exception) {
            error.value = e.message ?: "Error"
        } finally {
            loadingCode.value = false
        }
    }
}

/** Polls the server while [waiting] holds; the result once it reports the link, or null if the wait ended first. */
private suspend fun awaitLink(userId: String, waiting: () -> Boolean): PairConnectResult? {
    while (waiting()) {
        delay(PAIR_POLL_MS)
        val status = runCatching { ImOkBackend.pairStatus(userId) }.getOrNull()
        if (status?.linked == true && waiting()) return status
    }
    return null
}

/** Onboarding: polls while the "waiting" page shows, and moves to "connected" once the server reports the link. */
internal fun pollForPairing(
    scope: CoroutineScope,
    userId: String,
    onServerPaired: (String, String) -> Unit,
    page: MutableState<String>,
    connectedName: MutableState<String?>,
    connectedUserId: MutableState<String?>,
) {
    scope.launch {
        val status = awaitLink(userId) { page.value == "waiting" } ?: return@launch
        connectedName.value = status.contactName
        connectedUserId.value = status.contactUserId
        onServerPaired(status.contactName, status.contactUserId)
        page.value = "connected"
    }
}

/** Pair screen: polls while waiting, and stores the result once the server reports the link. */
internal fun pollForPairing(
    scope: CoroutineScope,
    userId: String,
    onServerConnected: (String, String) -> Unit,
    waiting: MutableState<Boolean>,
    connected: MutableState<PairConnectResult?>,
) {
    scope.launch {
        val status = awaitLink(userId) { waiting.value } ?: return@launch
        connected.value = status
        waiting.value = false
        onServerConnected(status.contactName, status.contactUserId)
    }
}

/** Back to the onboarding entry page. */
internal fun pageResetAction(page: MutableState<String>): () -> Unit = { page.value = "entry" }

/** Shares the invite link carrying this user's code (fetched from the server) through the system share sheet. */
internal class OnboardingShareAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        CoroutineScope(Dispatchers.Main).launch {
            val name = SettingsStore.load(context).userName
            val code = runCatching { ImOkBackend.fetchPairCode(PushApi.userId(context), name) }.getOrNull()
            val text = if (code != null) {
                "I use I'm OK to let the people I love know I'm OK. Install it and link with my code $code: ${DeepLink.link(code)}"
            } else {
                "I use I'm OK to let the people I love know I'm OK. Install it so we can link up."
            }
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, "Send invite link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/*
 * Locks the app behind a payment step: prices are fetched once, the user picks a plan, and the
 * payment button hands the chosen price to startCheckout in the screen's coroutine scope. Two
 * shared flags tie the flow together. isWorking keeps a second checkout or status check from
 * starting while one runs. awaitingReturn, which startCheckout and awaitSubscriptionResult both
 * receive, shows the manual check button and lets the lifecycle observer rerun the check on each
 * resume. All failure text ends up in errorMessage at the bottom.
 */
package com.telmelix.imok

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch

/** Shown instead of the app once the trial has expired; it closes only when the server reports a subscription. */
@Composable
internal fun PaywallScreen(onSubscribed: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until fetchPrices succeeds; while null, no plan rows are drawn and the payment
    // button stays disabled.
    val prices = remember { mutableStateOf<FirePrices?>(null) }
    val selectedPlan = remember { mutableStateOf("yearly") }
    val awaitingReturn = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isWorking = remember { mutableStateOf(false) }
    // Back presses go to PaywallNoOpAction instead of the activity's default back handling.
    BackHandler(onBack = PaywallNoOpAction)
    // Keyed on Unit, so the fetch runs once per entry into composition, not on recomposition; a
    // failure leaves prices null.
    LaunchedEffect(Unit) {
        try {
            prices.value = ImOkBackend.fetchPrices()
        } catch (e: Exception) {
            errorMessage.value = fireUserFacing(e, "Couldn't load prices. Try again.")
        }
    }
    // Used by both the resume observer and the check-again button; the not-yet-paid message is set
    // only if awaitingReturn is still true after awaitSubscriptionResult returns.
    val checkAgain = {
        scope.launch {
            awaitSubscriptionResult(context, onSubscribed, isWorking, awaitingReturn)
            if (awaitingReturn.value) errorMessage.value = "We haven't received your payment yet."
        }
    }
    // Coming back from the checkout page: ask the server whether the payment went through.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer reads both flags when the event fires, so it sees current values, and the
    // isWorking test keeps a resume during a running check from starting a second one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingReturn.value && !isWorking.value) checkAgain()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Icon(Icons.Default.Lock, null, tint = Gold)
        Text("Your free trial has ended", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // 1 gives " Your trial ended 1 day ago.", 3 gives "… 3 days ago.", and 0 or less adds
        // nothing.
        val overdue = TrialGate.daysOverdue(context)
        Text(
            "Add payment to switch your check-ins and alerts back on." +
                if (overdue > 0) " Your trial ended $overdue day${if (overdue == 1) "" else "s"} ago." else "",
            color = White70,
        )
        val p = prices.value
        // Monthly is listed before yearly, each only if the server sent a price for it.
        listOfNotNull(p?.monthly?.let { "monthly" to it }, p?.yearly?.let { "yearly" to it }).forEach { (plan, price) ->
            val selected = selectedPlan.value == plan
            Text(
                price.display,
                color = if (selected) Gold else Color.White,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.fillMaxWidth()
                    .border(if (selected) 2.dp else 1.dp, if (selected) Gold else White50, RoundedCornerShape(10.dp))
                    .clickable { selectedPlan.value = plan }
                    .padding(16.dp),
            )
        }
        // Any plan value other than "monthly" maps to the yearly price; a missing price leaves
        // chosen null.
        val chosen = if (selectedPlan.value == "monthly") p?.monthly else p?.yearly
        if (isWorking.value) CircularProgressIndicator(color = Gold)
        PrimaryTextButton("Continue to Payment", enabled = chosen != null && !isWorking.value) {
            if (chosen != null) {
                // Set before the launch so the button disables on this click and a resume cannot
                // start a check meanwhile.
                isWorking.value = true
                errorMessage.value = null
                scope.launch { startCheckout(context, chosen, selectedPlan, awaitingReturn, errorMessage, isWorking) }
            }
        }
        if (awaitingReturn.value) TextButton(enabled = !isWorking.value, onClick = { checkAgain() }) { Text("I've paid — check again", color = Gold) }
        errorMessage.value?.let { Text(it, color = AlertRed, fontSize = 12.sp) }
    }
}

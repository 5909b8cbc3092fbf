/*
 * Builds a checkout URL for the current user and chosen price, opens it in an external viewer, and
 * reports any failure through errorMessage.
 */
package com.telmelix.imok

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun startCheckout(
    context: Context,
    chosen: FirePriceInfo,
    selectedPlan: MutableState<String>,
    awaitingReturn: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isWorking: MutableState<Boolean>,
) {
    try {
        val userId = PushApi.userId(context)
        val url = createCheckoutUrl(userId, chosen.id, selectedPlan.value)
        // Set before launching, so the screen expects a return from checkout.
        awaitingReturn.value = true
        // NEW_TASK lets the launch work from a non-Activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (throwable: Throwable) {
        errorMessage.value = fireUserFacing(
            throwable,
            "Couldn't reach the payment service. Try again.",
        )
    } finally {
        // Cleared on both success and failure; this function never sets it to true.
        isWorking.value = false
    }
}

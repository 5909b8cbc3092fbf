/*
 * Polls the subscription status and marks work in progress meanwhile; on success it clears the
 * awaiting-return flag and runs the callback.
 */
package com.telmelix.imok

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun awaitSubscriptionResult(
    context: Context,
    onSubscribed: () -> Unit,
    isWorking: MutableState<Boolean>,
    awaitingReturn: MutableState<Boolean>,
) {
    isWorking.value = true
    val subscribed = pollFireSubscriptionStatus(context)
    isWorking.value = false
    if (subscribed) {
        awaitingReturn.value = false
        onSubscribed()
    }
}

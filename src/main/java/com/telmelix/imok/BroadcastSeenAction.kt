/*
 * Marks a broadcast message seen through BroadcastApi by its id, then clears the shared broadcast
 * state so the message is no longer held.
 */
package com.telmelix.imok

import android.content.Context
import androidx.compose.runtime.MutableState

internal class BroadcastSeenAction(
    val context: Context,
    val msg: BroadcastMsg,
    val broadcast: MutableState<BroadcastMsg?>,
) : () -> Unit {
    override fun invoke() {
        BroadcastApi.markSeen(context, msg.id)
        broadcast.value = null
    }
}

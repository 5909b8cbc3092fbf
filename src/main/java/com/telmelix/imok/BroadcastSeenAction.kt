package com.telmelix.imok

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class BroadcastSeenAction(
    val context: Context,
    val msg: BroadcastMsg,
    val broadcast: MutableState<BroadcastMsg?>,
) : () -> Unit {
    /**
     * Marks this message as seen by its id, then clears the shown broadcast so it closes.
     */
    override fun invoke() {
        val context = this.context
        BroadcastApi.markSeen(context, msg.id)
        var broadcast by this.broadcast
        broadcast = null
    }
}

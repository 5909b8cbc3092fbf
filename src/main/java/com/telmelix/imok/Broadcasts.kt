package com.telmelix.imok

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

data class BroadcastMsg(val id: String, val title: String, val body: String)

/** Messages the service sends to every user; each shows once until it is marked seen. */
object BroadcastApi {
    /** The oldest message this user hasn't seen, or null. */
    suspend fun fetch(context: Context): BroadcastMsg? {
        val list = ImOkBackend.json("GET", "/api/broadcasts?userId=${PushApi.userId(context)}").optJSONArray("broadcasts")
        val first = list?.optJSONObject(0) ?: return null
        return BroadcastMsg(first.getString("id"), first.optString("title"), first.optString("body"))
    }

    /** Sent in the background; a failure only means the message shows again next time. */
    fun markSeen(context: Context, id: String) {
        val userId = PushApi.userId(context)
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { ImOkBackend.json("POST", "/api/broadcasts/seen", JSONObject().put("userId", userId).put("id", id)) }
        }
    }
}

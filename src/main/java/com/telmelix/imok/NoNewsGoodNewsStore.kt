package com.telmelix.imok

import android.content.Context
import org.json.JSONObject

/**
 * Per-contact "no news is good news" toggle, keyed by the contact's token.
 * Stored in a nested JSON object so a single SharedPreferences key holds
 * per-token flags. Local-only. Default off.
 */
object NoNewsGoodNewsStore {
    private const val KEY = "noNewsGoodNews"

    private fun read(context: Context): JSONObject {
        val raw = context.getSharedPreferences("imok", Context.MODE_PRIVATE).getString(KEY, null)
        // A missing or unparsable value reads as empty, so every token is off; the next write
        // replaces it.
        return raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    }

    private fun write(context: Context, all: JSONObject) {
        context.getSharedPreferences("imok", Context.MODE_PRIVATE)
            .edit().putString(KEY, all.toString()).apply()
    }

    fun isEnabled(context: Context, token: String): Boolean =
        read(context).optJSONObject(token)?.optBoolean("enabled", false) ?: false

    fun setEnabled(context: Context, token: String, enabled: Boolean) {
        val all = read(context)
        // Reuse the token's existing object so any other fields stored beside "enabled" are kept.
        val flag = all.optJSONObject(token) ?: JSONObject()
        flag.put("enabled", enabled)
        all.put(token, flag)
        write(context, all)
    }
}

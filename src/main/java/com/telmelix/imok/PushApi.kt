package com.telmelix.imok

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Shared helpers for talking to the backend about this device's push token
 * and the locally cached token and user ID.
 */
object PushApi {
    private val baseUrl get() = backendUrl("https://push-backend.example")

    /** Register this device's token with the backend through the push transport. */
    fun registerToken(context: Context) {
        PushTransport.register(context)
    }

    /**
     * Caches before posting, so cachedToken returns this token even if the background post fails.
     */
    fun registerKnownToken(context: Context, token: String) {
        cacheToken(context, token)
        postRegister(userId(context), token, platform = "amazon")
    }

    fun cacheToken(context: Context, token: String) {
        context.getSharedPreferences("imok", Context.MODE_PRIVATE)
            .edit().putString("fcmToken", token).apply()
    }

    fun cachedToken(context: Context): String? {
        return context.getSharedPreferences("imok", Context.MODE_PRIVATE)
            .getString("fcmToken", null)
    }

    /** This device's stable user ID, generated once and persisted. */
    fun userId(context: Context): String {
        val prefs = context.getSharedPreferences("imok", Context.MODE_PRIVATE)
        // Created on the first call and reused afterwards. The new ID is returned at once, while
        // apply() writes it to disk asynchronously.
        return prefs.getString("userId", null) ?: run {
            val newId = UUID.randomUUID().toString()
            prefs.edit().putString("userId", newId).apply()
            newId
        }
    }

    fun postRegister(
        userId: String,
        token: String,
        platform: String = "android",
    ) {
        // Runs on a new thread, so callers never block on the network. Every failure is swallowed
        // and nothing is retried, including timeouts and error statuses.
        Thread {
            try {
                val json = JSONObject().apply {
                    put("deviceToken", token)
                    put("userId", userId)
                    put("platform", platform)
                }
                val conn = URL("$baseUrl/api/devices/register").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 15_000
                conn.readTimeout = 15_000
                conn.outputStream.use { it.write(json.toString().toByteArray()) }
                // Reading the response completes the request. HttpURLConnection throws here on a
                // 4xx/5xx status, and the catch below drops that once the connection is closed.
                try {
                    conn.inputStream.use { it.readBytes() }
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {}
        }.start()
    }
}

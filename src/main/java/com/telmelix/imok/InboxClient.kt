package com.telmelix.imok

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Drains this device's pending push events from the server inbox
 * (GET /api/devices/inbox) and replays each fetched event through PushRouter,
 * the same dispatch a live push would run.
 */
object InboxClient {
    /**
     * Base for every inbox request; only the path and query string are appended below.
     */
    private val BASE_URL get() = backendUrl("https://checkin-service.example")

    /**
     * Fetch and replay pending events. [waitSeconds] is the long-poll wait passed
     * to the server. Blocking network call — call from a worker thread, never the
     * main thread. Returns the number of events replayed, or -1 on network/parse
     * error.
     */
    fun drain(context: Context, waitSeconds: Int): Int {
        val userId = PushApi.userId(context)
        val deviceToken = PushTransport.deviceToken(context)
        return try {
            // Both values are encoded so characters like '&', '=' or spaces can't split or corrupt
            // the query string.
            val encodedUserId = URLEncoder.encode(userId, "UTF-8")
            val encodedDeviceToken = URLEncoder.encode(deviceToken, "UTF-8")
            val url = URL(
                "$BASE_URL/api/devices/inbox" +
                    "?userId=$encodedUserId&deviceToken=$encodedDeviceToken&wait=$waitSeconds"
            )
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Connect is capped at 15 s whatever the wait; the read timeout adds 20 s, e.g.
            // wait=30 gives 50,000 ms.
            connection.connectTimeout = 15_000
            // Leave slack beyond the requested long-poll wait so the client
            // doesn't time out before the server answers.
            connection.readTimeout = ((waitSeconds + 20) * 1000)
            connection.setRequestProperty("Accept", "application/json")
            // Any status other than 200 counts as failure (-1), and no body is read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return -1
            }
            val responseBody = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            connection.disconnect()

            // A body with no "events" array means nothing is pending: 0, not -1.
            val events = JSONObject(responseBody).optJSONArray("events") ?: return 0
            var replayed = 0
            for (i in 0 until events.length()) {
                val event = events.optJSONObject(i) ?: continue
                // Null fields are dropped and the rest flattened to strings, since PushRouter
                // takes a String map.
                val eventData = buildMap<String, String> {
                    for (key in event.keys()) {
                        if (!event.isNull(key)) put(key, event.optString(key))
                    }
                }
                if (eventData.isNotEmpty()) {
                    // A failing handler doesn't stop the loop, and the event still counts as
                    // replayed. Non-object entries and all-null events are skipped uncounted.
                    runCatching { PushRouter.handleDataMessage(context, eventData) }
                    replayed++
                }
            }
            replayed
        } catch (_: Exception) {
            -1
        }
    }
}

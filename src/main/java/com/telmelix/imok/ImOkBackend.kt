/*
 * Sends JSON or raw-byte requests to one backend server and turns the replies into Kotlin values.
 * request does the HTTP work: it writes an optional body, then returns the reply bytes or throws
 * BackendException on a non-2xx status. json parses those bytes as an object. Each endpoint method
 * builds its JSON body or encoded query and picks fields out of the reply. The base URL is read
 * again on every call, and no state is kept between calls.
 */
package com.telmelix.imok

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one backend setting: the system property "imok.backend" points every backend host at one
 * server (the stub in runs and tests); unset, each caller's given host stays.
 */
internal fun backendUrl(default: String): String = System.getProperty("imok.backend") ?: default

/** A JSON null or a missing key reads as null, never as the text "null". */
internal fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
/**
 * optDouble gives NaN for a value it can't read as a number, so that case also comes back as null
 * and callers never see NaN.
 */
internal fun JSONObject.num(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { !it.isNaN() }

/** A reply from the server with a non-2xx status; the message is the server's own error text. */
internal class BackendException(message: String, val status: Int) : IOException(message)

/**
 * Filled by pairResult: a missing linked or waiting reads as false, and a missing contactName or
 * contactUserId becomes "".
 */
data class PairConnectResult(
    val linked: Boolean,
    val waiting: Boolean,
    val message: String?,
    val error: String?,
    val contactName: String,
    val contactUserId: String,
)

internal data class WellnessCheckResult(
    val sent: Boolean,
    val score: Double?,
    val baselineScore: Double?,
    val baselineLabel: String?,
)

/** The app's own HTTP/JSON client. Every call runs on the IO dispatcher and throws on failure. */
object ImOkBackend {
    /**
     * A getter rather than a stored value, so the imok.backend property is read again for each
     * request.
     */
    private val baseUrl get() = backendUrl("https://api.example")

    internal suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        bytes: ByteArray? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        // The path is simply appended, so it must start with "/" and carry its query already
        // encoded, which is why callers pass values through q.
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 15_000
            // Raw bytes win over a JSON body. With neither, nothing is written and doOutput stays
            // off, which the GET calls rely on.
            val payload = bytes ?: body?.toString()?.toByteArray()
            if (payload != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", if (bytes != null) "application/octet-stream" else "application/json")
                conn.outputStream.use { it.write(payload) }
            }
            // Reading the status sends the request; connection failures and the 15-second timeouts
            // surface here as IOException.
            val status = conn.responseCode
            if (status !in 200..299) {
                val text = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                // An absent, non-JSON or error-less body all fall back to the status text: a 503
                // with an HTML page throws "Server error 503", and {"error":""} does the same
                // through ifBlank.
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw BackendException(message?.ifBlank { null } ?: "Server error $status", status)
            }
            conn.inputStream.use { it.readBytes() }
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            conn.disconnect()
        }
    }

    /**
     * An empty 2xx reply parses as an empty object, so field readers get their defaults instead of
     * failing; a reply that isn't an object throws JSONException.
     */
    internal suspend fun json(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(request(method, path, body).toString(Charsets.UTF_8).ifBlank { "{}" })

    /**
     * Form-encodes each value, for example "a b&c" becomes "a+b%26c", so it can't break the query
     * or path it's placed in.
     */
    private fun q(value: String) = URLEncoder.encode(value, "UTF-8")

    suspend fun fetchPairCode(userId: String, userName: String): String =
        json("POST", "/api/pair/code", JSONObject().put("userId", userId).put("userName", userName)).getString("code")

    suspend fun connectPair(userId: String, myCode: String, theirCode: String, userName: String): PairConnectResult =
        pairResult(json("POST", "/api/pair/connect", JSONObject().put("userId", userId).put("myCode", myCode)
            .put("theirCode", theirCode).put("userName", userName)))

    suspend fun pairStatus(userId: String): PairConnectResult = pairResult(json("GET", "/api/pair/status?userId=${q(userId)}"))

    private fun pairResult(j: JSONObject) = PairConnectResult(
        linked = j.optBoolean("linked"),
        waiting = j.optBoolean("waiting"),
        message = j.str("message"),
        error = j.str("error"),
        contactName = j.str("contactName") ?: "",
        contactUserId = j.str("contactUserId") ?: "",
    )

    internal suspend fun requestWellnessCheck(userId: String, contactUserId: String): WellnessCheckResult {
        val j = json("POST", "/api/wellness/request", JSONObject().put("userId", userId).put("contactUserId", contactUserId))
        // Only sent defaults to false when absent; the scores and label stay null if the server
        // leaves them out.
        return WellnessCheckResult(j.optBoolean("sent"), j.num("score"), j.num("baselineScore"), j.str("baselineLabel"))
    }

    /** Tells the askers that this user doesn't allow wellness checks. */
    suspend fun declineWellnessCheck(userId: String) {
        json("POST", "/api/wellness/decline", JSONObject().put("userId", userId))
    }

    suspend fun storeConfidenceScore(
        userId: String,
        score: Double,
        threshold: Double,
        comparisonLabel: String,
        lastCheckInMs: Long,
        confidenceDetailStr: String,
    ) {
        json("POST", "/api/confidence", JSONObject().put("userId", userId).put("score", score).put("threshold", threshold)
            .put("comparisonLabel", comparisonLabel).put("lastCheckInMs", lastCheckInMs).put("detail", confidenceDetailStr))
    }

    suspend fun sendCheckInNotification(
        userId: String,
        userName: String?,
        type: String,
        confidence: Double?,
        lastCheckInMs: Long,
        threshold: Double,
    ) {
        // In org.json, put with a null value removes the key, so a null userName or confidence is
        // left out of the body rather than sent as null.
        json("POST", "/api/checkins", JSONObject().put("userId", userId).put("userName", userName).put("type", type)
            .put("confidence", confidence).put("lastCheckInMs", lastCheckInMs).put("threshold", threshold))
    }

    suspend fun sendAlert(
        userId: String,
        userName: String?,
        contacts: List<Contact>,
        lat: Double? = null,
        lng: Double? = null,
        locationSentence: String? = null,
    ) {
        // Contacts with no server user ID are dropped from contactIds, and null coordinates or
        // sentence are simply absent from the body.
        json("POST", "/api/alerts", JSONObject().put("userId", userId).put("userName", userName)
            .put("contactIds", JSONArray(contacts.mapNotNull { it.imokUserToken }))
            .put("latitude", lat).put("longitude", lng).put("locationSentence", locationSentence))
    }

    suspend fun setCheckinNotifyPreference(userId: String, token: String, noNewsIsGoodNews: Boolean) {
        json("POST", "/api/notify-preference", JSONObject().put("userId", userId).put("contactUserId", token)
            .put("noNewsIsGoodNews", noNewsIsGoodNews))
    }

    internal suspend fun fetchPrices(): FirePrices {
        val j = json("GET", "/api/subscriptions/prices")
        // A missing plan gives a null price; a plan object lacking id or display throws
        // JSONException.
        fun price(key: String) = j.optJSONObject(key)?.let { FirePriceInfo(it.getString("id"), it.getString("display")) }
        return FirePrices(price("monthly"), price("yearly"))
    }

    suspend fun linkChurch(userId: String, code: String): String =
        json("POST", "/api/church/link", JSONObject().put("userId", userId).put("code", code)).getString("name")

    suspend fun sendMediaCheckIn(userId: String, userName: String, file: File, mediaType: String) {
        // The whole file is read into memory and sent as raw bytes, so every other field has to
        // travel in the query string.
        request("POST", "/api/media?userId=${q(userId)}&userName=${q(userName)}&mediaType=${q(mediaType)}", bytes = file.readBytes())
    }

    /**
     * Returns the raw reply bytes without any JSON parsing.
     */
    suspend fun fetchMedia(ownerId: String, mediaType: String, requester: String): ByteArray =
        request("GET", "/api/media/${q(ownerId)}?type=${q(mediaType)}&requester=${q(requester)}")

    suspend fun respondToEmergencyAlert(userId: String, alertId: String, ok: Boolean) {
        json("POST", "/api/emergency-alerts/${q(alertId)}/respond", JSONObject().put("userId", userId).put("ok", ok))
    }
}

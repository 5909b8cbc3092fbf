/*
 * Keeps pending emergency alerts as one JSON array string in the prefs store, and handles alert
 * pushes, expiries and answers. EmergencyAlertManager is the only caller of add and remove here. A
 * push is parsed, stored, shown as a max-priority notification and passed to the open app. An
 * expiry or an answer removes the alert by id. Each write starts from active(), so expired entries
 * are dropped on every add or remove.
 */
package com.telmelix.imok

import android.content.Context
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Emergency alerts the server sent this user that are still waiting for an answer. */
object EmergencyAlertStore {
    data class Stored(val id: String, val message: String, val createdAt: Long, val expiresAt: Long)

    private const val KEY = "emergencyAlerts"

    /** Alerts not yet expired, oldest first. */
    fun active(context: Context, now: Long = System.currentTimeMillis()): List<Stored> {
        // A missing key or text that won't parse gives an empty list rather than an error.
        val a = prefs(context).getString(KEY, null)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return emptyList()
        // An expiresAt of 0 means the alert never expires. Otherwise it must lie strictly ahead:
        // with expiresAt 1000 and now 1000, the alert is dropped.
        return (0 until a.length()).map { parse(a.getJSONObject(it)) }.filter { it.expiresAt == 0L || it.expiresAt > now }
    }

    /**
     * Removing any alert with the same id first keeps ids unique. The new alert goes last, so a
     * re-sent alert moves to the end.
     */
    fun add(context: Context, alert: Stored) = write(context, active(context).filter { it.id != alert.id } + alert)

    fun remove(context: Context, id: String) = write(context, active(context).filter { it.id != id })

    /**
     * Only id is required. A missing message becomes an empty string and missing times become 0,
     * which active() treats as never expiring.
     */
    internal fun parse(j: JSONObject) =
        Stored(j.getString("id"), j.optString("message"), j.optLong("createdAt"), j.optLong("expiresAt"))

    private fun write(context: Context, alerts: List<Stored>) {
        val a = JSONArray(alerts.map {
            JSONObject().put("id", it.id).put("message", it.message).put("createdAt", it.createdAt).put("expiresAt", it.expiresAt)
        })
        // commit() writes synchronously before returning.
        prefs(context).edit().putString(KEY, a.toString()).commit()
    }
}

object EmergencyAlertManager {
    /** Keeps the alert, shows it on the alert channel (its sound and vibration) and tells the open app. */
    fun handlePush(context: Context, alertJson: String) {
        // Malformed JSON, or an alert without an id, turns the push into a no-op: nothing is
        // stored or shown.
        val alert = runCatching { EmergencyAlertStore.parse(JSONObject(alertJson)) }.getOrNull() ?: return
        EmergencyAlertStore.add(context, alert)
        // A blank message falls back to a fixed prompt, the same text HomeScreen shows on the
        // alert card.
        PushRouter.showNotification(
            context,
            "Are you OK?",
            alert.message.ifBlank { "Please let your loved ones know you're OK." },
            PushRouter.CHANNEL_ALERT,
            NotificationCompat.PRIORITY_MAX,
        )
        PushRouter.deliverEmergency(context)
    }

    fun handleExpired(context: Context, alertId: String) {
        EmergencyAlertStore.remove(context, alertId)
        // Emits only after the removal, so the app's inbox handler rereads a store that no longer
        // holds the alert.
        InboundBus.emit(InboundEvent("emergency_expired"))
    }

    fun respondOk(context: Context, alertId: String) = respond(context, alertId, true)

    fun respondNotOk(context: Context, alertId: String) = respond(context, alertId, false)

    /** The alert leaves this device at once; the answer goes to the server in the background. */
    private fun respond(context: Context, alertId: String, ok: Boolean) {
        // Removal comes first and does not wait for the server, so the alert is gone locally even
        // if the request fails. runCatching swallows any failure.
        EmergencyAlertStore.remove(context, alertId)
        val userId = PushApi.userId(context)
        // A fresh scope tied to no screen, so closing the caller's screen does not cancel the
        // request.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { ImOkBackend.respondToEmergencyAlert(userId, alertId, ok) }
        }
    }
}

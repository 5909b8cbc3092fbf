/*
 * Turns an inbound push data map into user-visible notifications, handoffs to
 * EmergencyAlertManager, or InboundEvent deliveries, chosen by its "type" field. The fields every
 * branch might need are parsed once before the branch is chosen. While the app is locked, only
 * "trial_payment_required" gets past the first check. Every delivery goes through deliver, which
 * runs the low-confidence alarm check and then queues the event in PendingInbox before emitting it
 * on InboundBus. showNotification registers the channel and posts the notification on each call.
 */
package com.telmelix.imok

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Shared handling of inbound push payloads: shows notifications and
 * delivers inbound events for each payload type.
 */
object PushRouter {

    /**
     * channelName and channelImportance map these IDs; any other ID gets the "General" name and
     * default importance.
     */
    const val CHANNEL_ALERT = "imok_alert"
    const val CHANNEL_CHECKIN = "imok_checkin"
    const val CHANNEL_REMINDER = "imok_reminder"
    const val CHANNEL_DEFAULT = "imok_default"

    fun handleDataMessage(context: Context, data: Map<String, String>) {
        // If both keys are missing the type is empty, which no branch matches, so the payload
        // falls through to the else branch.
        val type = data["type"] ?: data["alertType"] ?: ""

        // Reject push notifications for locked/trial-expired users
        if (!isAppUnlocked(context)) {
            // Allow trial expiry payment notifications through so user knows why alerts stopped
            if (type != "trial_payment_required") return
        }

        val title = data["title"] ?: "I'm OK Alert"
        val body = data["body"] ?: ""
        val senderName = data["senderName"] ?: data["userName"] ?: ""
        // A blank ID becomes null. In the check-in branch, null means the notification path rather
        // than the wellness_response path.
        val fromUserId = data["fromUserId"]?.takeIf { it.isNotBlank() }
        val confidenceScore = data["confidenceScore"]?.toDoubleOrNull()
        val baselineConfidenceScore = data["baselineConfidenceScore"]?.toDoubleOrNull()
        val baselineLabel = data["baselineLabel"]?.takeIf { it.isNotBlank() }
        // Seconds in the payload, milliseconds here
        val lastManualCheckInMs = data["lastManualCheckIn"]?.toDoubleOrNull()?.let { (it * 1000).toLong() }
        // A malformed location string gives null rather than throwing, so the payload is still
        // handled without coordinates.
        val locationJson = data["location"]?.let { raw ->
            runCatching { JSONObject(raw) }.getOrNull()
        }
        // optDouble returns NaN for a missing or non-numeric key, so NaN is treated as absent. The
        // maps action is only added when both coordinates survive.
        val mapsLat = locationJson?.optDouble("latitude")?.takeIf { !it.isNaN() }
        val mapsLng = locationJson?.optDouble("longitude")?.takeIf { !it.isNaN() }

        when (type) {
            "friend_link", "link_accepted" -> {
                val displayBody = body.ifEmpty { "You'll receive alerts if they need help." }
                val linkTitle = if (senderName.isNotEmpty()) "$senderName is now linked with you" else "New contact linked"
                showNotification(context, linkTitle, displayBody, CHANNEL_DEFAULT)
            }
            "emergency_alert", "manual_sos", "missed_checkin" -> {
                val alertJson = data["alert"]
                // Only emergency_alert with a non-blank alert payload reaches
                // EmergencyAlertManager. manual_sos and missed_checkin always take the generic
                // path.
                if (type == "emergency_alert" && alertJson != null && alertJson.isNotBlank()) {
                    EmergencyAlertManager.handlePush(context, alertJson)
                } else {
                    // No alert payload to hand over — show a generic notification.
                    val alertTitle = if (senderName.isNotEmpty()) "$senderName needs help!" else title
                    val alertBody = body.ifEmpty { "An emergency alert was triggered. Please check on them." }
                    showNotification(context, alertTitle, alertBody, CHANNEL_ALERT, NotificationCompat.PRIORITY_MAX, mapsLat, mapsLng)
                    if (senderName.isNotEmpty()) {
                        // Without a sender name, the notification is shown but no event is
                        // delivered.
                        deliver(context, InboundEvent("alert", senderName, fromUserId, type, latitude = mapsLat, longitude = mapsLng))
                    }
                }
            }
            "emergency_alert_expired" -> {
                val alertId = data["alertId"] ?: data["id"]
                if (!alertId.isNullOrBlank()) {
                    EmergencyAlertManager.handleExpired(context, alertId)
                }
            }
            "check_in", "checkin_notification" -> {
                val checkinSource = data["checkInSource"] ?: "manual"
                // A wellness_response source is routed here even without a sender ID. The event
                // then carries every score field from the payload.
                if (fromUserId != null || checkinSource == "wellness_response") {
                    deliver(context, InboundEvent("wellness_response", senderName, fromUserId, checkinSource, confidenceScore, baselineConfidenceScore, baselineLabel, lastManualCheckInMs))
                } else {
                    // Show a notification unless the user has enabled No News is Good News for this contact
                    val senderContact = if (senderName.isNotEmpty()) {
                        // Contacts are matched by display name, and the first match wins.
                        ContactStore.load(context).find { it.name == senderName }
                    } else null
                    // The check-in counts as muted only when a contact matched, has a token, and
                    // that token is enabled in NoNewsGoodNewsStore.
                    val userMuted = senderContact?.imokUserToken?.let { NoNewsGoodNewsStore.isEnabled(context, it) } ?: false
                    if (!userMuted) {
                        val checkinTitle = if (senderName.isNotEmpty()) "$senderName checked in" else title
                        val checkinBody = body.ifEmpty { if (senderName.isNotEmpty()) "$senderName is OK" else "Checked in" }
                        showNotification(context, checkinTitle, checkinBody, CHANNEL_CHECKIN)
                    }
                    // Deliver the InboundEvent even when muted so confidence scores are tracked.
                    if (senderName.isNotEmpty()) {
                        // On this path fromUserId is null, so maybeLowConfidenceAlarm returns
                        // before recording. The event still reaches PendingInbox and InboundBus.
                        deliver(context, InboundEvent("checkin", senderName, fromUserId, checkinSource, confidenceScore))
                    }
                }
            }
            "check_in_reminder" -> {
                showNotification(context, "Time to Check In", "Tap to let your loved ones know you're OK", CHANNEL_REMINDER)
            }
            "reminder" -> {
                showNotification(context, "Time to Check In", "Tap to let your loved ones know you're OK", CHANNEL_REMINDER)
            }
            "wellness_disallowed" -> {
                deliver(context, InboundEvent("wellness_disallowed", senderName, fromUserId))
            }
            "media_checkin" -> {
                val mediaType = data["mediaType"]?.takeIf { it.isNotBlank() }
                // Fall back to the contact's stored name when the payload has none
                val resolvedName = senderName.ifBlank {
                    ContactStore.load(context).find { it.imokUserToken == fromUserId }?.name ?: ""
                }
                // Any mediaType other than "video", including null, is presented as a voice
                // check-in.
                val notifTitle = if (mediaType == "video") "🎥 Video Check-In" else "🎙️ Voice Check-In"
                val notifBody = if (resolvedName.isNotBlank()) "$resolvedName sent a ${if (mediaType == "video") "video" else "voice"} check-in." else "Someone sent a ${if (mediaType == "video") "video" else "voice"} check-in."
                showNotification(context, notifTitle, notifBody, CHANNEL_CHECKIN)
                deliver(context, InboundEvent("media_checkin", resolvedName, fromUserId, mediaType = mediaType))
            }
            "confidence_refresh_request" -> {
                // Refresh the confidence score on the server's request
                runBlocking {
                    refreshConfidence(context, reason = "Server refresh")
                }
            }
            else -> {
                if (title.isNotEmpty() || body.isNotEmpty()) {
                    showNotification(context, title, body, CHANNEL_DEFAULT)
                }
            }
        }
    }

    /**
     * The alarm check runs first, so it sees the event before it is queued or broadcast.
     */
    private fun deliver(context: Context, e: InboundEvent) {
        maybeLowConfidenceAlarm(context, e)
        PendingInbox.add(context, e)
        InboundBus.emit(e)
    }

    /**
     * Only check-in kinds that carry a sender ID are considered. LowConfAlarmStore.record decides
     * whether an alarm is due, returning null to skip it or the score to report.
     */
    private fun maybeLowConfidenceAlarm(context: Context, e: InboundEvent) {
        if (e.kind != "checkin" && e.kind != "wellness_response") return
        val senderId = e.fromUserId ?: return
        val score = LowConfAlarmStore.record(context, senderId, e.score) ?: return
        postLowConfidenceAlarm(context, e.senderName, score, senderId)
    }

    fun showNotification(
        context: Context,
        title: String,
        body: String,
        channelId: String = CHANNEL_DEFAULT,
        priority: Int = NotificationCompat.PRIORITY_HIGH,
        mapsLat: Double? = null,
        mapsLng: Double? = null,
    ) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Creating a channel that already exists does not change its importance or vibration on
        // Android, so these settings take effect only the first time an ID is registered.
        val channel = NotificationChannel(channelId, channelName(channelId), channelImportance(channelId)).apply {
            description = channelName(channelId)
            if (channelId == CHANNEL_ALERT) {
                enableVibration(true)
                // The pattern starts at once and buzzes three times for 500 ms, with 200 ms gaps
                // between buzzes.
                vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 500)
            }
        }
        manager.createNotificationChannel(channel)

        // The millisecond clock is truncated to Int. Two notifications posted in the same
        // millisecond share an ID, and the second replaces the first.
        val notificationId = System.currentTimeMillis().toInt()

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TASK, combined with NEW_TASK, clears any existing task before MainActivity
            // opens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val openPending = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.imok_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(priority)
            .setContentIntent(openPending)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))

        // Add a "View location" action button when coordinates are available
        if (mapsLat != null && mapsLng != null) {
            val mapsUri = Uri.parse("https://maps.google.com/?q=$mapsLat,$mapsLng")
            val mapsIntent = Intent(Intent.ACTION_VIEW, mapsUri)
            // The request code notificationId + 1 keeps this PendingIntent separate from the open
            // intent, which uses notificationId.
            val mapsPending = PendingIntent.getActivity(
                context,
                notificationId + 1,
                mapsIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(
                0,
                "View location",
                mapsPending,
            )
        }

        // The same ID is used as the open intent's request code, so each notification has its own
        // tap target.
        manager.notify(notificationId, builder.build())
    }

    private fun channelName(channelId: String) = when (channelId) {
        CHANNEL_ALERT -> "Emergency Alerts"
        CHANNEL_CHECKIN -> "Check-in Notifications"
        CHANNEL_REMINDER -> "Check-in Reminders"
        else -> "General"
    }

    private fun channelImportance(channelId: String) = when (channelId) {
        CHANNEL_ALERT -> NotificationManager.IMPORTANCE_HIGH
        CHANNEL_REMINDER -> NotificationManager.IMPORTANCE_HIGH
        else -> NotificationManager.IMPORTANCE_DEFAULT
    }

    /**
     * Unlike deliver, this skips the low-confidence check and shows no notification. The event
     * carries only its kind.
     */
    fun deliverEmergency(context: Context) {
        val event = InboundEvent("emergency")
        PendingInbox.add(context, event)
        InboundBus.emit(event)
    }
}

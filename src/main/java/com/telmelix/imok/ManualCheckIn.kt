/*
 * Performs a manual check-in and sets the connection flag from the result. When confidence is
 * enabled, it computes a score, caches it locally and stores it on the backend. It then sends the
 * check-in notification.
 */
package com.telmelix.imok

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun manualCheckIn(
    context: Context,
    userId: String,
    settings: MutableState<AppSettings>,
    lastCheckIn: MutableLongState,
    connectedToServer: MutableState<Boolean>,
) {
    try {
        // With confidence disabled, conf stays null, so the score upload is skipped and the
        // notification carries no confidence.
        val conf = if (settings.value.confidenceEnabled) {
            val result = ConfidenceEngine.compute(context, settings.value.toConfidenceSettings())
            ConfidenceCache.save(context, result.score, settings.value.confidenceThreshold, "Manual check-in")
            result.score
        } else null
        if (conf != null) {
            ImOkBackend.storeConfidenceScore(
                userId              = userId,
                score               = conf,
                threshold           = settings.value.confidenceThreshold,
                comparisonLabel     = "Typical for this time",
                lastCheckInMs       = lastCheckIn.longValue,
                confidenceDetailStr = "Manual check-in",
            )
        }
        // Sent whether or not a score exists; a blank user name goes as null.
        ImOkBackend.sendCheckInNotification(
            userId        = userId,
            userName      = settings.value.userName.ifBlank { null },
            type          = "manual",
            confidence    = conf,
            lastCheckInMs = lastCheckIn.longValue,
            threshold     = settings.value.confidenceThreshold,
        )
        connectedToServer.value = true
    } catch (e: Exception) {
        // A failure in any earlier step, including computing or uploading the score, stops the
        // notification from being sent.
        connectedToServer.value = false
    }
}

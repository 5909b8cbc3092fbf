/*
 * Asks the backend for a wellness check on one contact and writes the result into Compose state,
 * setting the connection flag from the outcome. After a successful call, the score also goes to
 * the low-confidence store, which may cause an alarm to be posted.
 */
package com.telmelix.imok

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun fetchWellnessReport(
    userId: String,
    contactUserId: String,
    contact: Contact,
    context: Context,
    wellnessResponse: MutableState<WellnessReport?>,
    connectedToServer: MutableState<Boolean>,
) {
    try {
        val r = ImOkBackend.requestWellnessCheck(userId, contactUserId)
        // The report's missed flag is the inverse of the response's sent flag.
        wellnessResponse.value = WellnessReport(
            contactName   = contact.name,
            contactUserId = contactUserId,
            score         = r.score,
            missed        = !r.sent,
            baselineScore = r.baselineScore,
            baselineLabel = r.baselineLabel,
        )
        connectedToServer.value = true
        // Record the score; a non-null result means a low-confidence alarm should be posted.
        val streak = LowConfAlarmStore.record(context, contactUserId, r.score)
        if (streak != null) postLowConfidenceAlarm(context, contact.name, streak, contactUserId)
    } catch (e: Exception) {
        // An exception from the request, the store or the alarm post replaces any report already
        // set with an unscored, missed one.
        wellnessResponse.value = WellnessReport(
            contactName = contact.name,
            contactUserId = contactUserId,
            score       = null,
            missed      = true,
        )
        connectedToServer.value = false
    }
}

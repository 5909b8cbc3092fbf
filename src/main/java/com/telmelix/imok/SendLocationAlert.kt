/*
 * Sends an alert to a copy of the current contact list, carrying coordinates and a location
 * sentence. The shared flag records whether the call succeeded.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun sendLocationAlert(
    userId: String,
    contacts: SnapshotStateList<Contact>,
    lat: Double,
    lng: Double,
    settings: MutableState<AppSettings>,
    connectedToServer: MutableState<Boolean>,
) {
    try {
        // A blank name is sent as a null userName, and the sentence then reads "Your loved one
        // shared their location."
        ImOkBackend.sendAlert(
            userId           = userId,
            userName         = settings.value.userName.ifBlank { null },
            contacts         = contacts.toList(),
            lat              = lat,
            lng              = lng,
            locationSentence = "${settings.value.userName.ifBlank { "Your loved one" }} shared their location.",
        )
        connectedToServer.value = true
    } catch (e: Exception) {
        connectedToServer.value = false
    }
}

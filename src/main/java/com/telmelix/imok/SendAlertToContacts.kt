/*
 * Sends an alert to a copy of the current contacts, setting the connection flag true on success
 * and false on any exception.
 */
package com.telmelix.imok

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun sendAlertToContacts(
    userId: String,
    contacts: SnapshotStateList<Contact>,
    settings: MutableState<AppSettings>,
    connectedToServer: MutableState<Boolean>,
) {
    try {
        // A blank user name is sent as null.
        ImOkBackend.sendAlert(userId, settings.value.userName.ifBlank { null }, contacts.toList())
        connectedToServer.value = true
    } catch (e: Exception) {
        connectedToServer.value = false
    }
}

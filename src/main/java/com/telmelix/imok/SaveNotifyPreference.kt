/*
 * Pushes the contact's noNewsIsGoodNews flag to the backend; exceptions reach the caller.
 */
package com.telmelix.imok

internal suspend fun saveNotifyPreference(userId: String, token: String, updated: Contact) {
    ImOkBackend.setCheckinNotifyPreference(userId, token, updated.noNewsIsGoodNews)
}

/*
 * Sends a not-OK response for the stored alert's id through EmergencyAlertManager, using the given
 * context.
 */
package com.telmelix.imok

import android.content.Context

class RespondNotOkAlert(
    private val context: Context,
    private val alert: EmergencyAlertStore.Stored
) {
    fun respond() {
        EmergencyAlertManager.respondNotOk(context, alert.id)
    }
}

package com.telmelix.imok

import android.content.Context
import kotlinx.coroutines.delay
import org.json.JSONObject

/** The app works unless TrialGate's cached state is expired. */
fun isAppUnlocked(context: Context): Boolean = !TrialGate.isLocked(context)

/** Asks the server for a checkout page for the chosen price; the reply carries its URL. */
internal suspend fun createCheckoutUrl(userId: String, priceId: String, plan: String): String =
    ImOkBackend.json(
        "POST",
        "/api/subscriptions/checkout",
        JSONObject().put("userId", userId).put("priceId", priceId).put("plan", plan),
    ).getString("url")

/** Refreshes the subscription state a few times; true once the server reports it active. */
internal suspend fun pollFireSubscriptionStatus(context: Context): Boolean {
    repeat(3) { attempt ->
        if (TrialGate.refresh(context) == TrialGate.STATE_ACTIVE) return true
        if (attempt < 2) delay(2_000)
    }
    return false
}

/** The server's own error text where it gave one; otherwise [fallback]. */
internal fun fireUserFacing(throwable: Throwable, fallback: String): String =
    (throwable as? BackendException)?.message ?: fallback

package com.telmelix.imok

import android.content.Context
import android.content.SharedPreferences
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Local, persisted mirror of the server-side trial/billing state.
 *
 * The backend is asked for the current state and the answer is stored in
 * shared preferences so the rest of the app can read it without a network call.
 */
object TrialGate {

    private val BASE_URL get() = backendUrl("https://api.example")

    private const val PREFS = "imok_trial"
    private const val KEY_TRIAL_STARTED = "trialStartSent"
    private const val KEY_STATE = "state"
    private const val KEY_DAYS_OVERDUE = "daysOverdue"
    private const val KEY_DAYS_LEFT = "daysLeft"
    private const val KEY_TRIAL_ENDS_AT = "trialEndsAt"
    private const val KEY_CHECKED_AT = "checkedAt"
    private const val KEY_LAST_LOCAL_REMINDER_DAY = "lastLocalReminderDay"
    private const val REMINDER_WORK = "imok_payment_reminder"

    // Reminders are shown while the user is at most this many days overdue.
    const val REMINDER_WINDOW_DAYS = 15

    // Subscription states the backend can return.
    const val STATE_TRIAL = "trial"
    const val STATE_ACTIVE = "active"
    const val STATE_EXPIRED = "expired"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The last subscription state persisted locally (may be stale). */
    fun cachedState(context: Context): String =
        prefs(context).getString(KEY_STATE, STATE_TRIAL) ?: STATE_TRIAL

    fun daysOverdue(context: Context): Int = prefs(context).getInt(KEY_DAYS_OVERDUE, 0)

    fun daysLeft(context: Context): Int = prefs(context).getInt(KEY_DAYS_LEFT, 0)

    /** True when the cached state is [STATE_EXPIRED]. */
    fun isLocked(context: Context): Boolean =
        cachedState(context) == STATE_EXPIRED

    /**
     * True while the app is not unlocked and the user is still inside the
     * reminder window of [REMINDER_WINDOW_DAYS] overdue days.
     */
    fun shouldRemind(context: Context): Boolean = !isAppUnlocked(context) && daysOverdue(context) <= REMINDER_WINDOW_DAYS

    /** Reports the trial start to the backend once; retried on later calls until it succeeds. */
    suspend fun ensureTrialStarted(context: Context) {
        // The flag is set only after a 2xx reply, so a failed or thrown attempt leaves it false
        // and the next call posts again.
        if (prefs(context).getBoolean(KEY_TRIAL_STARTED, false)) return
        val userId = PushApi.userId(context)
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL("$BASE_URL/api/subscriptions/trial/start").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "application/json")
                }
                conn.outputStream.use {
                    it.write(JSONObject(mapOf("userId" to userId, "platform" to "android")).toString().toByteArray())
                }
                val code = conn.responseCode
                if (code in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A body that isn't valid JSON throws here; runCatching turns that into false,
                    // so the start is not marked sent.
                    apply(context, JSONObject(body))
                    true
                } else {
                    false
                }
            }.getOrElse { false }
        }
        if (ok) prefs(context).edit().putBoolean(KEY_TRIAL_STARTED, true).apply()
    }

    /**
     * Refresh the cached state from the backend. Returns the fresh state, or
     * null if the request fails.
     */
    suspend fun refresh(context: Context): String? {
        return withContext(Dispatchers.IO) {
            val userId = PushApi.userId(context)
            runCatching {
                val conn = (URL("$BASE_URL/api/subscriptions/state/$userId").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                }
                val code = conn.responseCode
                // Non-2xx replies return null and leave the cached values as they were.
                if (code !in 200..299) return@runCatching null
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                apply(context, json)
                // This matches what apply stored, including the trial default when "state" is
                // missing.
                json.optString("state", STATE_TRIAL)
            }.getOrNull()
        }
    }

    /**
     * Missing fields fall back to trial and zeros. checkedAt is the local clock at write time, not
     * a server time.
     */
    internal fun apply(context: Context, json: JSONObject) {
        prefs(context).edit()
            .putString(KEY_STATE, json.optString("state", STATE_TRIAL))
            .putInt(KEY_DAYS_OVERDUE, json.optInt("days_overdue", 0))
            .putInt(KEY_DAYS_LEFT, json.optInt("days_left", 0))
            .putLong(KEY_TRIAL_ENDS_AT, json.optLong("trial_ends_at", 0))
            .putLong(KEY_CHECKED_AT, System.currentTimeMillis())
            .apply()
    }

    /** Optimistically flip local state to paid. */
    fun markPaid(context: Context) {
        // daysLeft and trialEndsAt are left as they were until the next apply overwrites them.
        prefs(context).edit()
            .putString(KEY_STATE, STATE_ACTIVE)
            .putInt(KEY_DAYS_OVERDUE, 0)
            .apply()
    }

    /** Schedule the once-a-day payment reminder worker. */
    fun schedulePaymentReminder(context: Context) {
        val request = PeriodicWorkRequestBuilder<PaymentReminderWorker>(1, TimeUnit.DAYS).build()
        // KEEP leaves an already enqueued schedule in place, so repeated calls don't restart the
        // one-day period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            REMINDER_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * True if the local reminder for the current [daysOverdue] hasn't been
     * claimed yet — marks it claimed as a side effect.
     */
    internal fun claimReminderForToday(context: Context): Boolean {
        val days = daysOverdue(context)
        // With the -1 default, the first call claims even at zero days overdue. Example: after
        // claiming day 3, calls return false until daysOverdue reaches 4. If daysOverdue drops, as
        // markPaid sets 0, nothing is claimed until it passes the stored value again.
        if (prefs(context).getInt(KEY_LAST_LOCAL_REMINDER_DAY, -1) >= days) return false
        prefs(context).edit().putInt(KEY_LAST_LOCAL_REMINDER_DAY, days).apply()
        return true
    }
}

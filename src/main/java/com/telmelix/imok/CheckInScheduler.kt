package com.telmelix.imok

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.Calendar
import java.util.concurrent.TimeUnit

/** Keeps one piece of work queued for the next check-in time. */
object CheckInScheduler {
    private const val WORK = "imok-checkin"

    fun schedule(context: Context) {
        val now = System.currentTimeMillis()
        val at = nextCheckInAt(SettingsStore.load(context), lastCheckInMs(context), now)
        val request = OneTimeWorkRequestBuilder<CheckInWorker>().setInitialDelay(at - now, TimeUnit.MILLISECONDS).build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request)
    }

    /**
     * The next daily time (or last check-in plus the interval) after now; while check-ins are
     * suspended, the first one after the suspension ends.
     */
    internal fun nextCheckInAt(s: AppSettings, lastCheckIn: Long, now: Long): Long {
        val from = maxOf(now, s.suspendedUntil ?: 0L)
        if (s.checkInMode == CheckInMode.Interval) {
            var at = (if (lastCheckIn > 0) lastCheckIn else now) + s.intervalMs
            while (at <= from) at += s.intervalMs
            return at
        }
        val cal = Calendar.getInstance().apply {
            timeInMillis = from
            set(Calendar.HOUR_OF_DAY, s.checkInHour)
            set(Calendar.MINUTE, s.checkInMinute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (cal.timeInMillis <= from) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
}

/**
 * At check-in time: the reminder; in silent mode the confidence check-in instead, sent when the
 * score meets the threshold. Nothing happens while check-ins are suspended or the app is locked.
 */
class CheckInWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val context = applicationContext
        val s = SettingsStore.load(context)
        val suspended = (s.suspendedUntil ?: 0L) > System.currentTimeMillis() || !isAppUnlocked(context)
        if (!suspended && s.silentMode) {
            val result = ConfidenceEngine.compute(context, s.toConfidenceSettings())
            ConfidenceCache.save(context, result.score, s.confidenceThreshold, "Silent mode check-in")
            if (result.score >= s.confidenceThreshold) {
                runCatching {
                    ImOkBackend.sendCheckInNotification(
                        userId = PushApi.userId(context),
                        userName = s.userName.ifBlank { null },
                        type = "confidence",
                        confidence = result.score,
                        lastCheckInMs = lastCheckInMs(context),
                        threshold = s.confidenceThreshold,
                    )
                }
            }
        } else if (!suspended) {
            PushRouter.showNotification(
                context, "Time to Check In", "Tap to let your loved ones know you're OK", PushRouter.CHANNEL_REMINDER,
            )
        }
        CheckInScheduler.schedule(context)
        return Result.success()
    }
}

/*
 * Refreshes trial state and then stops if no reminder is due or today's slot can't be claimed.
 * Otherwise it builds a day-count message and posts a high-priority notification that opens
 * MainActivity. Every return is Result.success(), so WorkManager is never asked to retry.
 */
package com.telmelix.imok

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Worker that posts an "add payment" reminder notification after the free trial
 * has ended. Capped at one notification per day by
 * [TrialGate.claimReminderForToday].
 */
class PaymentReminderWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext

        // Pull trial state first so this worker decides off fresh data.
        TrialGate.refresh(context)

        if (!TrialGate.shouldRemind(context)) return Result.success()
        if (!TrialGate.claimReminderForToday(context)) return Result.success()

        // daysOverdue 3 gives 12 days left, and 14 gives 1 with the singular "day". 15 or more
        // gives zero or less, which picks the shorter message.
        val daysLeft = 15 - TrialGate.daysOverdue(context)
        val body = if (daysLeft > 0) {
            "Your free trial has ended. Add payment to switch your check-ins back on " +
                "— $daysLeft day${if (daysLeft == 1) "" else "s"} left."
        } else {
            "Your free trial has ended. Add payment to switch your check-ins back on."
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Recreating an existing channel id keeps its importance unchanged; this id must match the
        // one passed to the builder below.
        val channel = NotificationChannel(
            "imok_reminder",
            "Check-in Reminders",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Reminders to check in" }
        nm.createNotificationChannel(channel)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, dropping any
            // activities already in it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val contentPending = PendingIntent.getActivity(
            context,
            2002,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, "imok_reminder")
            .setSmallIcon(R.drawable.imok_logo)
            .setContentTitle("I'm OK — payment required")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentPending)
            .setAutoCancel(true)
            .build()

        // Id 2002 matches the PendingIntent request code, so a later reminder replaces the
        // previous one instead of stacking.
        nm.notify(2002, notification)
        return Result.success()
    }
}

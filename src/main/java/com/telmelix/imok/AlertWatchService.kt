/*
 * Keeps a polling loop alive in the background by promoting this service to the foreground with a
 * silent ongoing notification and running one daemon thread that repeatedly calls
 * InboxClient.drain with a 25-second long-poll. The running flag is shared between the main-thread
 * callbacks and the worker: it stops a second worker from starting and tells the loop to end.
 * onDestroy also interrupts the worker so that a pending sleep ends at once. The companion start
 * method launches the service from any context and swallows failures.
 */
package com.telmelix.imok

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.atomic.AtomicBoolean

// Foreground service that keeps InboxClient.drain() running so the tablet still
// receives alerts while the app is closed.
class AlertWatchService : Service() {

    /**
     * Set by compareAndSet on the first start command only, so repeated start commands never spawn
     * a second worker; cleared in onDestroy.
     */
    private val running = AtomicBoolean(false)
    @Volatile private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start command, before the worker check, so the foreground notification is
        // re-posted even when the loop is already running.
        startInForeground()
        if (running.compareAndSet(false, true)) {
            worker = Thread { pollLoop() }.apply { isDaemon = true; start() }
        }
        // STICKY so the system restarts the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        running.set(false)
        worker?.interrupt()
        super.onDestroy()
    }

    private fun pollLoop() {
        var backoffMs = INITIAL_BACKOFF_MS
        while (running.get()) {
            // The result is read as a count: zero means nothing arrived, a negative value means
            // failure, and a positive value means alerts were drained.
            val drained = InboxClient.drain(applicationContext, LONG_POLL_SECONDS)
            when {
                drained == 0 -> {
                    // Nothing drained: reset the backoff and pause briefly before
                    // the next long-poll.
                    backoffMs = INITIAL_BACKOFF_MS
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        // An interrupt from onDestroy ends the thread here instead of starting
                        // another poll.
                        return
                    }
                }
                drained < 0 -> {
                    // Failure: back off, then retry.
                    try {
                        Thread.sleep(backoffMs)
                    } catch (e: InterruptedException) {
                        return
                    }
                    // Doubled after the sleep, so repeated failures wait 5s, 10s, 20s, 40s, 80s
                    // and 160s, then stay capped at 300s.
                    backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
                }
                else -> {
                    // Something drained: reset the backoff and go straight into the
                    // next long-poll.
                    backoffMs = INITIAL_BACKOFF_MS
                }
            }
        }
    }

    private fun startInForeground() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL,
            "Alert Watch",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Keeps I'm OK listening for alerts on this tablet."
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)

        // Android 12 and later require a mutability flag, and UPDATE_CURRENT refreshes any
        // existing intent with the same request code.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.imok_logo)
            .setContentTitle("I'm OK is listening")
            .setContentText("Watching for alerts from your contacts.")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()

        // Older platforms take no service type, so 0 is passed.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else 0
        try {
            // If this throws, the service keeps running without foreground status and the worker
            // still starts.
            ServiceCompat.startForeground(this, NOTIF_ID, notification, fgsType)
        } catch (_: Throwable) {
            // If the platform blocks the foreground start, keep polling regardless.
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "imok_watch"
        private const val NOTIF_ID = 7311
        private const val LONG_POLL_SECONDS = 25
        private const val INITIAL_BACKOFF_MS = 5_000L
        private const val MAX_BACKOFF_MS = 300_000L

        fun start(context: Context) {
            val intent = Intent(context, AlertWatchService::class.java)
            try {
                // A service started this way must call startForeground promptly, which
                // onStartCommand does first.
                context.startForegroundService(intent)
            } catch (_: Throwable) {
                // Never crash the host.
            }
        }
    }
}

/*
 * A periodic WorkManager job that drains the inbox and then starts AlertWatchService.
 */
package com.telmelix.imok

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class FirePollWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        InboxClient.drain(applicationContext, 0)
        AlertWatchService.start(applicationContext)
        // Returning success means WorkManager schedules no retry for this run.
        return Result.success()
    }
}

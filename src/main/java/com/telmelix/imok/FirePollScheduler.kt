/*
 * Enqueues FirePollWorker as unique periodic work every 15 minutes, which is WorkManager's minimum
 * periodic interval.
 */
package com.telmelix.imok

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object FirePollScheduler {
    private const val WORK = "imok-fire-poll"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequest.Builder(FirePollWorker::class.java, 15, TimeUnit.MINUTES).build()
        // The unique name keeps repeated calls to a single job, and UPDATE changes the existing
        // request instead of cancelling it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }
}

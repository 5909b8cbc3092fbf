package com.telmelix.imok

import android.content.Context
import java.util.UUID

/**
 * Registers a locally generated "fire-" device token with the backend and
 * starts the polling scheduler and alert watch service.
 */
object PushTransport {
    const val PLATFORM = "amazon"
    private const val TOKEN_PREFIX = "fire-"

    fun deviceToken(context: Context): String {
        val cached = PushApi.cachedToken(context)
        // Only a cached token with the prefix is reused. Any other cached token, such as one from
        // registerKnownToken, is overwritten.
        if (cached?.startsWith(TOKEN_PREFIX) == true) return cached

        val generated = "$TOKEN_PREFIX${UUID.randomUUID()}"
        PushApi.cacheToken(context, generated)
        return generated
    }

    fun register(context: Context) {
        PushApi.postRegister(
            userId = PushApi.userId(context),
            token = deviceToken(context),
            platform = PLATFORM,
        )
        // Starts polling right away, even though the registration post is asynchronous and may
        // fail.
        start(context)
    }

    /**
     * Boot only restarts the scheduler and service; it does not register again.
     */
    fun onBoot(context: Context) = start(context)

    private fun start(context: Context) {
        FirePollScheduler.schedule(context)
        AlertWatchService.start(context)
    }
}

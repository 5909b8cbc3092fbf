/*
 * Runs the app's startup side effects in a fixed order before any UI is set: splash, deep-link
 * capture, a one-time background confidence submission, push-token registration, the Android 13+
 * notification prompt and reminder scheduling. Only then is the ImOkApp composable shown. Later
 * intents go through the same deep-link capture.
 */
package com.telmelix.imok

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be called before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Capture a deep link that opened/launched the app.
        DeepLink.capture(this, intent)

        // Submit the initial confidence value once.
        submitInitialConfidenceIfNeeded()

        // Register this device's push token against the account.
        PushApi.registerToken(this)

        // Ask for notification permission on Android 13+.
        requestNotificationPermissionIfNeeded()

        // Keep check-in reminders scheduled.
        CheckInScheduler.schedule(this)

        setContent { ImOkApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent() calls see this intent rather than
        // the one that first launched the activity.
        setIntent(intent)
        DeepLink.capture(this, intent)
    }

    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    private fun submitInitialConfidenceIfNeeded() {
        val prefs = getSharedPreferences("imok", Context.MODE_PRIVATE)
        // Once the flag is true, this returns before any coroutine is launched; the prefs object
        // is passed along to submitInitialConfidence.
        if (prefs.getBoolean("initialConfidenceSent", false)) return

        val userId = PushApi.userId(this)
        val now = System.currentTimeMillis()

        // lifecycleScope cancels this coroutine when the activity is destroyed, and Dispatchers.IO
        // keeps the call off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            submitInitialConfidence(userId, now, prefs)
        }
    }
}

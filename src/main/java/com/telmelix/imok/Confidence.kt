package com.telmelix.imok

import android.Manifest
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** The signal switches and ranges the engine reads. */
internal data class ConfidenceSettings(
    val attentiveFocus: Boolean,
    val actuallyUsing: Boolean,
    val meaningfulMotion: Boolean,
    val notLyingStill: Boolean,
    val phoneReachable: Boolean,
    val recentEngagement: Boolean,
    val displayAwake: Boolean,
    val heartRateLow: Int,
    val heartRateHigh: Int,
)

internal fun AppSettings.toConfidenceSettings() = ConfidenceSettings(
    attentiveFocus = confidenceAttentiveFocus,
    actuallyUsing = confidenceActuallyUsing,
    meaningfulMotion = confidenceMeaningfulMotion,
    notLyingStill = confidenceNotLyingStill,
    phoneReachable = confidencePhoneReachable,
    recentEngagement = confidenceRecentEngagement,
    displayAwake = confidenceDisplayAwake,
    heartRateLow = heartRateLow,
    heartRateHigh = heartRateHigh,
)

/** signals holds every enabled signal, in order; a signal without data on this device is -1. */
data class ConfidenceTest(val score: Double, val topSignal: String, val signalCount: Int, val signals: Map<String, Double>)

/**
 * How sure the phone is that its owner is OK: each enabled signal with data gives 0..1 and the
 * score is their mean ("N signals averaged"); no data at all gives 0.
 */
internal object ConfidenceEngine {
    private const val HOUR = 60 * 60_000L
    private const val DAY = 24 * HOUR

    suspend fun compute(context: Context, settings: ConfidenceSettings, now: Long = System.currentTimeMillis()): ConfidenceTest {
        val signals = linkedMapOf<String, Double>()
        suspend fun add(enabled: Boolean, name: String, value: suspend () -> Double?) {
            if (enabled) signals[name] = value()?.coerceIn(0.0, 1.0) ?: -1.0
        }
        add(settings.displayAwake, "Display awake") {
            if ((context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive) 1.0 else 0.0
        }
        add(settings.recentEngagement, "Recent engagement") {
            lastCheckInMs(context).takeIf { it > 0 }?.let { 1.0 - (now - it).toDouble() / DAY }
        }
        add(settings.actuallyUsing, "Actually using") { recentAppUse(context, now) }
        add(settings.phoneReachable, "At a trusted place") {
            GeofenceManager.evaluateNow(context)
            if (TrustedRegionStore.loadRegions(context).isEmpty()) null
            else if (GeofenceManager.isInsideAny(context)) 1.0 else 0.5
        }
        add(settings.attentiveFocus, "Attentive focus") {
            GameSessionStore.last(context)?.takeIf { now - it.timestamp < DAY && it.totalFlips > 0 }
                ?.let { it.hitCount * 2.0 / it.totalFlips - 0.05 * it.repeatErrors }
        }
        add(settings.meaningfulMotion, "Meaningful motion") { stepsToday(context, now) }
        add(settings.notLyingStill, "Heart rate") {
            readSensor(context, Sensor.TYPE_HEART_RATE, Manifest.permission.BODY_SENSORS)
                ?.let { if (it >= settings.heartRateLow && it <= settings.heartRateHigh) 1.0 else 0.2 }
        }
        val withData = signals.filterValues { it >= 0.0 }
        return ConfidenceTest(
            score = if (withData.isEmpty()) 0.0 else withData.values.average(),
            topSignal = withData.maxByOrNull { it.value }?.key ?: "None",
            signalCount = withData.size,
            signals = signals,
        )
    }

    /** 1 when an app was used just now, falling to 0 an hour after the last use. */
    private fun recentAppUse(context: Context, now: Long): Double? {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager ?: return null
        val stats = runCatching { usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - HOUR, now) }.getOrNull()
        val lastUsed = stats?.maxOfOrNull { it.lastTimeUsed }?.takeIf { it > 0 } ?: return null
        return 1.0 - (now - lastUsed).toDouble() / HOUR
    }

    /** Steps counted since the day's first reading; 500 steps is full marks. */
    private suspend fun stepsToday(context: Context, now: Long): Double? {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Manifest.permission.ACTIVITY_RECOGNITION else null
        val steps = readSensor(context, Sensor.TYPE_STEP_COUNTER, permission) ?: return null
        val prefs = context.getSharedPreferences("imok_steps", Context.MODE_PRIVATE)
        val baseTime = prefs.getLong("time", 0)
        val base = prefs.getFloat("steps", -1f)
        if (base < 0 || now - baseTime > DAY || steps < base) {
            prefs.edit().putFloat("steps", steps).putLong("time", now).apply()
            return null
        }
        return (steps - base) / 500.0
    }

    /** One reading of a sensor the device has and may use, or null within three seconds. */
    private suspend fun readSensor(context: Context, type: Int, permission: String?): Float? {
        if (permission != null && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return null
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null
        val sensor = sm.getDefaultSensor(type) ?: return null
        return withTimeoutOrNull(3_000) {
            suspendCancellableCoroutine { cont ->
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) {
                        sm.unregisterListener(this)
                        if (cont.isActive) cont.resume(event.values[0])
                    }
                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
                }
                sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
                cont.invokeOnCancellation { sm.unregisterListener(listener) }
            }
        }
    }

    /** Sensor permissions the enabled signals need on this device. */
    fun sensorPermissions(context: Context, s: AppSettings): Set<String> {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return emptySet()
        return buildSet {
            if (s.confidenceMeaningfulMotion && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null
            ) add(Manifest.permission.ACTIVITY_RECOGNITION)
            if (s.confidenceNotLyingStill && sm.getDefaultSensor(Sensor.TYPE_HEART_RATE) != null) add(Manifest.permission.BODY_SENSORS)
        }
    }
}

/** When the user last checked in by hand (the home screen's button). */
internal fun lastCheckInMs(context: Context): Long =
    prefs(context).getLong("lastCheckInMs", 0)

/** Computes a fresh score and stores it on the server; a user who allows no wellness checks declines instead. */
internal suspend fun refreshConfidence(context: Context, reason: String) {
    val settings = SettingsStore.load(context)
    val userId = PushApi.userId(context)
    try {
        if (!settings.allowWellnessChecks) {
            ImOkBackend.declineWellnessCheck(userId)
            return
        }
        val result = ConfidenceEngine.compute(context, settings.toConfidenceSettings())
        ConfidenceCache.save(context, result.score, settings.confidenceThreshold, reason)
        ImOkBackend.storeConfidenceScore(
            userId = userId,
            score = result.score,
            threshold = settings.confidenceThreshold,
            comparisonLabel = "Typical for this time",
            lastCheckInMs = lastCheckInMs(context),
            confidenceDetailStr = reason,
        )
    } catch (_: Exception) {
        // The server asks again on its next wellness request.
    }
}

/** Gives the server a starting score at the default threshold; the flag is set only after it is stored. */
internal suspend fun submitInitialConfidence(userId: String, now: Long, prefs: SharedPreferences) {
    val start = AppSettings().confidenceThreshold
    try {
        ImOkBackend.storeConfidenceScore(userId, start, start, "Initial", now, "Initial confidence")
        prefs.edit().putBoolean("initialConfidenceSent", true).apply()
    } catch (_: Exception) {
    }
}

/** Asks for the sensor permissions first where an enabled sensor signal lacks one, else runs the test. */
internal fun onTestNowClick(
    scope: CoroutineScope,
    context: Context,
    healthPermissionLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
    local: MutableState<AppSettings>,
    testResult: MutableState<ConfidenceTest?>,
) {
    val missing = ConfidenceEngine.sensorPermissions(context, local.value)
        .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        .toSet()
    if (missing.isNotEmpty()) {
        healthPermissionLauncher.launch(missing)
        return
    }
    scope.launch { testResult.value = ConfidenceEngine.compute(context, local.value.toConfidenceSettings()) }
}

/** Runtime permissions asked as a set; the result is the set granted. */
internal class RequestSensorPermissions : ActivityResultContract<Set<String>, Set<String>>() {
    private val inner = ActivityResultContracts.RequestMultiplePermissions()

    override fun createIntent(context: Context, input: Set<String>): Intent = inner.createIntent(context, input.toTypedArray())

    override fun parseResult(resultCode: Int, intent: Intent?): Set<String> =
        inner.parseResult(resultCode, intent).filterValues { it }.keys
}

/** Slider stops are kept to whole percent, so 0.7 is stored as 0.7 and not 0.70000005. */
internal class ConfidenceThresholdListener(private val state: MutableState<AppSettings>) : (Float) -> Unit {
    override fun invoke(value: Float) {
        state.value = state.value.copy(confidenceThreshold = (value * 100).roundToInt() / 100.0)
    }
}

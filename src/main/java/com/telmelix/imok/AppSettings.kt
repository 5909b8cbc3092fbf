/*
 * Holds the user's profile, check-in schedule, monitoring toggles and thresholds as one immutable
 * value. Every field has a default, so AppSettings() alone gives a complete configuration, and
 * changes are made through copy().
 */
package com.telmelix.imok

/**
 * Durations are in milliseconds: intervalMs defaults to 24 * 60 * 60,000 = 86,400,000 (one day)
 * and graceMs to 60 * 60,000 = 3,600,000 (one hour). checkInHour and checkInMinute default to
 * 9:00, and the trusted-location list starts with one entry named Home.
 */
data class AppSettings(
    val userName: String = "",
    val userEmail: String = "",
    val userPhone: String = "",
    val checkInMode: CheckInMode = CheckInMode.TimeOfDay,
    val checkInHour: Int = 9,
    val checkInMinute: Int = 0,
    val intervalMs: Long = 24 * 60 * 60_000L,
    val graceMs: Long = 60 * 60_000L,
    val locationSharing: Boolean = true,
    val heartRateMonitoring: Boolean = true,
    val heartRateLow: Int = 40,
    val heartRateHigh: Int = 180,
    val notificationSound: Boolean = true,
    val lowPower: Boolean = false,
    val silentMode: Boolean = false,
    val dailyGames: Boolean = true,
    val allowWellnessChecks: Boolean = true,
    val suspendedUntil: Long? = null,
    val confidenceEnabled: Boolean = true,
    val confidenceThreshold: Double = 0.7,
    val stepSignal: Boolean = true,
    val locationSignal: Boolean = true,
    val activitySignal: Boolean = true,
    val heartSignal: Boolean = true,
    val screenSignal: Boolean = true,
    val cognitiveSignal: Boolean = false,
    val carSignal: Boolean = true,
    val badgeStyle: BadgeStyle = BadgeStyle.LasVegas,
    val trustedLocations: List<TrustedLocation> = listOf(TrustedLocation(name = "Home")),
    val confidenceAlerts: Boolean = true,
    val confidenceAttentiveFocus: Boolean = true,
    val confidenceActuallyUsing: Boolean = true,
    val confidenceMeaningfulMotion: Boolean = true,
    val confidenceNotLyingStill: Boolean = true,
    val confidencePhoneReachable: Boolean = true,
    val confidenceRecentEngagement: Boolean = true,
    val confidenceDisplayAwake: Boolean = true,
    val medicalConditions: String = "",
    val medications: String = "",
    val emergencyInstructions: String = "",
)

enum class CheckInMode { TimeOfDay, Interval }

enum class BadgeStyle { LasVegas }

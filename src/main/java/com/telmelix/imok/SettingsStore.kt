/*
 * Maps AppSettings to and from one JSON string under the key "settings". save writes every field.
 * load reads each field back, falling back to the matching value from a default AppSettings. The
 * two methods must agree on key names, which are the property names except for the medical fields,
 * stored as "primary", "secondary" and "emergency". A field added to only one side will load as
 * its default after a restart.
 */
package com.telmelix.imok

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** AppSettings persisted as one JSON object in the "imok" preferences; missing fields take their defaults. */
internal object SettingsStore {
    private const val KEY = "settings"

    fun load(context: Context): AppSettings {
        val raw = prefs(context).getString(KEY, null)
        // A missing string, or text that JSONObject cannot parse, yields a fresh AppSettings with
        // all defaults rather than an error.
        val j = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return AppSettings()
        // One default instance supplies the fallback for every field, so data saved before a field
        // existed loads that field's default.
        val d = AppSettings()
        // The opt getters return the fallback when a key is absent or its value cannot be coerced.
        // The enum fields go through runCatching, so an unknown or missing constant name also
        // falls back. suspendedUntil is null unless its key exists. The trusted-location default
        // is used only when the array is missing, so a stored empty array loads as an empty list.
        return AppSettings(
            userName = j.optString("userName", d.userName),
            userEmail = j.optString("userEmail", d.userEmail),
            userPhone = j.optString("userPhone", d.userPhone),
            checkInMode = runCatching { CheckInMode.valueOf(j.getString("checkInMode")) }.getOrDefault(d.checkInMode),
            checkInHour = j.optInt("checkInHour", d.checkInHour),
            checkInMinute = j.optInt("checkInMinute", d.checkInMinute),
            intervalMs = j.optLong("intervalMs", d.intervalMs),
            graceMs = j.optLong("graceMs", d.graceMs),
            locationSharing = j.optBoolean("locationSharing", d.locationSharing),
            heartRateMonitoring = j.optBoolean("heartRateMonitoring", d.heartRateMonitoring),
            heartRateLow = j.optInt("heartRateLow", d.heartRateLow),
            heartRateHigh = j.optInt("heartRateHigh", d.heartRateHigh),
            notificationSound = j.optBoolean("notificationSound", d.notificationSound),
            lowPower = j.optBoolean("lowPower", d.lowPower),
            silentMode = j.optBoolean("silentMode", d.silentMode),
            dailyGames = j.optBoolean("dailyGames", d.dailyGames),
            allowWellnessChecks = j.optBoolean("allowWellnessChecks", d.allowWellnessChecks),
            suspendedUntil = if (j.has("suspendedUntil")) j.getLong("suspendedUntil") else null,
            confidenceEnabled = j.optBoolean("confidenceEnabled", d.confidenceEnabled),
            confidenceThreshold = j.optDouble("confidenceThreshold", d.confidenceThreshold),
            stepSignal = j.optBoolean("stepSignal", d.stepSignal),
            locationSignal = j.optBoolean("locationSignal", d.locationSignal),
            activitySignal = j.optBoolean("activitySignal", d.activitySignal),
            heartSignal = j.optBoolean("heartSignal", d.heartSignal),
            screenSignal = j.optBoolean("screenSignal", d.screenSignal),
            cognitiveSignal = j.optBoolean("cognitiveSignal", d.cognitiveSignal),
            carSignal = j.optBoolean("carSignal", d.carSignal),
            badgeStyle = runCatching { BadgeStyle.valueOf(j.getString("badgeStyle")) }.getOrDefault(d.badgeStyle),
            trustedLocations = j.optJSONArray("trustedLocations")?.let { a ->
                (0 until a.length()).map { i ->
                    val l = a.getJSONObject(i)
                    // Each stored location must carry id and name; the rest default to latitude
                    // 0.0, longitude 0.0, radius 250 and enabled.
                    TrustedLocation(
                        id = l.getString("id"),
                        name = l.getString("name"),
                        latitude = l.optDouble("latitude", 0.0),
                        longitude = l.optDouble("longitude", 0.0),
                        radiusMeters = l.optInt("radiusMeters", 250),
                        isEnabled = l.optBoolean("isEnabled", true),
                    )
                }
            } ?: d.trustedLocations,
            confidenceAlerts = j.optBoolean("confidenceAlerts", d.confidenceAlerts),
            confidenceAttentiveFocus = j.optBoolean("confidenceAttentiveFocus", d.confidenceAttentiveFocus),
            confidenceActuallyUsing = j.optBoolean("confidenceActuallyUsing", d.confidenceActuallyUsing),
            confidenceMeaningfulMotion = j.optBoolean("confidenceMeaningfulMotion", d.confidenceMeaningfulMotion),
            confidenceNotLyingStill = j.optBoolean("confidenceNotLyingStill", d.confidenceNotLyingStill),
            confidencePhoneReachable = j.optBoolean("confidencePhoneReachable", d.confidencePhoneReachable),
            confidenceRecentEngagement = j.optBoolean("confidenceRecentEngagement", d.confidenceRecentEngagement),
            confidenceDisplayAwake = j.optBoolean("confidenceDisplayAwake", d.confidenceDisplayAwake),
            medicalConditions = j.optString("primary", d.medicalConditions),
            medications = j.optString("secondary", d.medications),
            emergencyInstructions = j.optString("emergency", d.emergencyInstructions),
        )
    }

    /**
     * Rewrites the whole object every time, so a field left out of this chain is dropped from
     * storage and reloads as its default.
     */
    fun save(context: Context, s: AppSettings) {
        // A null suspendedUntil makes org.json's put remove the key instead of storing null, which
        // is why load's has check turns it back into null.
        val j = JSONObject()
            .put("userName", s.userName).put("userEmail", s.userEmail).put("userPhone", s.userPhone)
            .put("checkInMode", s.checkInMode.name).put("checkInHour", s.checkInHour).put("checkInMinute", s.checkInMinute)
            .put("intervalMs", s.intervalMs).put("graceMs", s.graceMs).put("locationSharing", s.locationSharing)
            .put("heartRateMonitoring", s.heartRateMonitoring).put("heartRateLow", s.heartRateLow)
            .put("heartRateHigh", s.heartRateHigh).put("notificationSound", s.notificationSound)
            .put("lowPower", s.lowPower).put("silentMode", s.silentMode).put("dailyGames", s.dailyGames)
            .put("allowWellnessChecks", s.allowWellnessChecks).put("suspendedUntil", s.suspendedUntil)
            .put("confidenceEnabled", s.confidenceEnabled).put("confidenceThreshold", s.confidenceThreshold)
            .put("stepSignal", s.stepSignal).put("locationSignal", s.locationSignal)
            .put("activitySignal", s.activitySignal).put("heartSignal", s.heartSignal)
            .put("screenSignal", s.screenSignal).put("cognitiveSignal", s.cognitiveSignal).put("carSignal", s.carSignal)
            .put("badgeStyle", s.badgeStyle.name)
            .put("trustedLocations", JSONArray(s.trustedLocations.map {
                // Each location becomes a nested object with the same six keys that load reads
                // back.
                JSONObject().put("id", it.id).put("name", it.name).put("latitude", it.latitude)
                    .put("longitude", it.longitude).put("radiusMeters", it.radiusMeters).put("isEnabled", it.isEnabled)
            }))
            .put("confidenceAlerts", s.confidenceAlerts).put("confidenceAttentiveFocus", s.confidenceAttentiveFocus)
            .put("confidenceActuallyUsing", s.confidenceActuallyUsing)
            .put("confidenceMeaningfulMotion", s.confidenceMeaningfulMotion)
            .put("confidenceNotLyingStill", s.confidenceNotLyingStill)
            .put("confidencePhoneReachable", s.confidencePhoneReachable)
            .put("confidenceRecentEngagement", s.confidenceRecentEngagement)
            .put("confidenceDisplayAwake", s.confidenceDisplayAwake)
            .put("primary", s.medicalConditions).put("secondary", s.medications).put("emergency", s.emergencyInstructions)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load straight after save sees the new value.
        prefs(context).edit().putString(KEY, j.toString()).apply()
    }
}

package com.telmelix.imok

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Trusted regions are evaluated in software against the last-known location;
 * no platform geofences are registered.
 */
object GeofenceManager {
    const val SUPPORTED = true
    const val SUPPORTS_HARDWARE_GEOFENCING = false

    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        // Background location exists only from Android 10 (Q); before that, fine permission alone
        // suffices.
        val background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        return fine && background
    }

    fun hasFineLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    fun registerAll(context: Context, regions: List<GeofenceRegion>) {
        // Regions are saved first, even without permission, so reregisterFromStore can retry
        // later.
        TrustedRegionStore.saveRegions(context, regions)
        if (regions.isEmpty()) {
            // Also clears the stored inside-state, so no stale region still reads as inside.
            unregisterAll(context)
            return
        }
        // Requires background access here, although evaluateNow itself checks only fine
        // permission.
        if (!hasLocationPermission(context)) {
            return
        }
        // Evaluate immediately so the inside-state is current.
        evaluateNow(context)
    }

    fun unregisterAll(context: Context) {
        TrustedRegionStore.saveRegions(context, emptyList())
        TrustedRegionStore.clearInside(context)
    }

    fun reregisterFromStore(context: Context) {
        registerAll(context, TrustedRegionStore.loadRegions(context))
    }

    fun isInsideAny(context: Context): Boolean = TrustedRegionStore.isInsideAny(context)

    /**
     * Evaluates the stored regions against the last-known device location and
     * flips [TrustedRegionStore] inside-state directly. Called when regions
     * are (re-)registered.
     *
     * A region counts as inside when its distance is within the region radius
     * plus the location accuracy.
     */
    fun evaluateNow(context: Context) {
        val regions = TrustedRegionStore.loadRegions(context)
        if (regions.isEmpty() || !hasFineLocationPermission(context)) {
            return
        }
        // With no cached fix, the previous inside-state is left untouched.
        val location = lastKnownLocation(context) ?: return
        // Collects the ids of every matching region, so overlapping regions can all match.
        val inside = mutableSetOf<String>()
        for (region in regions) {
            val distance = FloatArray(1)
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                region.latitude,
                region.longitude,
                distance,
            )
            // Accuracy widens the radius: with a 100 m radius and 30 m accuracy, a point 120 m
            // away counts as inside.
            if (distance[0] <= region.radiusMeters + location.accuracy) {
                inside += region.id
            }
        }
        TrustedRegionStore.save(context, inside)
    }

    /** The best cached fix of any enabled provider, or null without one or without permission. */
    fun lastKnownLocation(context: Context): Location? = try {
        PlatformLocation.bestLastKnown(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    } catch (_: SecurityException) {
        null
    }
}

package com.telmelix.imok

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * Platform GPS via [LocationManager].
 *
 * Flow: return a last known location if there is one; otherwise request a single
 * update from the first enabled non-passive provider. Always degrades to
 * `(null, null)` on a missing permission or failure.
 */
object PlatformLocation {

    /** True when an OS location provider appears to be available. */
    fun isAvailable(context: Context): Boolean {
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The passive provider is excluded because it only relays fixes that others requested.
            lm.getProviders(true).any { it != LocationManager.PASSIVE_PROVIDER }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Best-effort current fix; [onResult] is always invoked exactly once, on the main
     * thread, with `(latitude, longitude)` — both null when no location is available
     * (denied permission, no provider, timeout).
     */
    fun requestCurrent(context: Context, onResult: (Double?, Double?) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        // done makes sure only the first of cache, listener, provider-disabled or the 20 s timeout
        // delivers a result.
        val done = booleanArrayOf(false)
        fun finish(lat: Double?, lng: Double?) {
            if (done[0]) return
            done[0] = true
            // Posted, not called directly, so onResult runs on the main thread even for early
            // failures on the caller's thread.
            mainHandler.post { onResult(lat, lng) }
        }

        val lm = try {
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        } catch (_: Exception) { finish(null, null); return }

        // Prefer a last known location if one exists.
        val cached = bestLastKnown(lm)
        // Whatever bestLastKnown returns is used as is, with no age check.
        if (cached != null) { finish(cached.latitude, cached.longitude); return }

        val provider = try {
            lm.getProviders(true).firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
        } catch (_: Exception) { finish(null, null); return }
        if (provider == null) { finish(null, null); return }

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Unregister first so no more updates arrive after the result.
                try { lm.removeUpdates(this) } catch (_: Exception) {}
                finish(location.latitude, location.longitude)
            }
            // The provider turning off mid-request ends with no location rather than waiting for
            // the timeout.
            override fun onProviderDisabled(provider: String) { finish(null, null) }
            override fun onProviderEnabled(provider: String) {}
            @Suppress("DEPRECATION")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }

        try {
            // Updates arrive on the main looper, the same thread as the timeout below.
            requestSingleUpdateCompat(lm, provider, listener, mainHandler.looper)
        } catch (_: Exception) {
            finish(null, null); return
        }

        // Don't hang on a silent provider — give up after 20s.
        mainHandler.postDelayed({
            // Nothing cancels this timeout on success; after 20 s it removes the listener again
            // and calls finish, which does nothing once done is set.
            try { lm.removeUpdates(listener) } catch (_: Exception) {}
            finish(null, null)
        }, 20_000)
    }

    /** The newest cached fix among the enabled providers; a missing permission counts as none. */
    fun bestLastKnown(lm: LocationManager): Location? = lm.getProviders(true)
        .mapNotNull { provider -> try { lm.getLastKnownLocation(provider) } catch (_: SecurityException) { null } }
        .maxByOrNull { it.time }

    /** One update from [provider]; the listener removes itself on the first fix. */
    fun requestSingleUpdateCompat(lm: LocationManager, provider: String, listener: LocationListener, looper: Looper) {
        lm.requestLocationUpdates(provider, 0L, 0f, listener, looper)
    }
}

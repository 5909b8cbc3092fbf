/*
 * Holds a named trusted place: center coordinates, a radius in meters and an enabled flag.
 */
package com.telmelix.imok

import java.util.UUID

data class TrustedLocation(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Int = 250,
    val isEnabled: Boolean = true,
) {
    /**
     * Both at 0.0 counts as unset, so a place exactly at (0, 0) reads as lacking coordinates.
     */
    val hasCoordinates: Boolean get() = latitude != 0.0 || longitude != 0.0
}

/*
 * A circular trusted region, with a latitude/longitude centre and a radius in meters.
 */
package com.telmelix.imok

data class GeofenceRegion(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float
)

/*
 * A weather palette for a place, stamped with when it was fetched.
 */
package com.velvonor.player.model

data class WeatherSnapshot(
    val location: WeatherLocation,
    val palette: WeatherPalette,
    val fetchedAtMillis: Long,
)

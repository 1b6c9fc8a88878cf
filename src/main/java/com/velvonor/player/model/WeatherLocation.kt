/*
 * A place for weather, given by name, latitude and longitude.
 */
package com.velvonor.player.model

data class WeatherLocation(
    val name: String,
    val latitude: Double,
    val longitude: Double,
)

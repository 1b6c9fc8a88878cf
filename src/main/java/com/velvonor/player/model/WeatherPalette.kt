/*
 * The four weather kinds that a snapshot can carry as its palette.
 */
package com.velvonor.player.model

enum class WeatherPalette {
    Clear,
    Cloudy,
    Rain,
    Snow,
}

/*
 * Declares the platform hooks that appearance code relies on: a clock, foreground state, window
 * and system-bar updates, stored preferences and weather snapshots, location lookup, city search
 * and weather fetching.
 */
package com.velvonor.player.platform

import com.velvonor.player.model.AppearancePreferences
import com.velvonor.player.model.WeatherLocation
import com.velvonor.player.model.WeatherPalette
import com.velvonor.player.model.WeatherSnapshot

import kotlinx.coroutines.flow.StateFlow

interface AppearanceServices {
    fun currentTimeMillis(): Long
    val foreground: StateFlow<Boolean>
    /**
     * The window and bar hooks default to doing nothing, and the reduce-motion flag defaults to
     * false.
     */
    fun updateWindowBackground(argb: Int) = Unit
    fun updateSystemBars(isDark: Boolean) = Unit
    val systemReduceMotion: Boolean
        get() = false

    suspend fun loadAppearance(): AppearancePreferences
    suspend fun saveAppearance(preferences: AppearancePreferences)
    suspend fun loadWeatherSnapshot(): WeatherSnapshot?
    suspend fun saveWeatherSnapshot(snapshot: WeatherSnapshot)
    suspend fun weatherLocation(requestPermission: Boolean = false): WeatherLocation
    suspend fun searchWeatherCities(query: String): List<WeatherLocation>
    suspend fun fetchWeather(location: WeatherLocation, previous: WeatherPalette): WeatherSnapshot?
}

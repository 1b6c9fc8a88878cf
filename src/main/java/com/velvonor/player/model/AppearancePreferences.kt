/*
 * Holds appearance settings; with no arguments, the theme mode is Dark.
 */
package com.velvonor.player.model

data class AppearancePreferences(
    val themeMode: ThemeMode = ThemeMode.Dark,
)

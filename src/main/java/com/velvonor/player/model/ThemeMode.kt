/*
 * Names the two theme modes; AppearancePreferences defaults to Dark.
 */
package com.velvonor.player.model

enum class ThemeMode {
    Dark,
    Light,
}

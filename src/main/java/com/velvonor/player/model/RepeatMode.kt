/*
 * Enumerates three repeat settings: Off, All and One.
 */
package com.velvonor.player.model

enum class RepeatMode {
    Off,
    All,
    One,
}

/*
 * Callback object that toggles floating lyrics on the feature controller each time it is called.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

internal class FloatingLyricsToggle(
    private val features: MusicFeatureController,
) : () -> Unit {
    override fun invoke() = features.toggleFloatingLyrics()
}

/*
 * Wraps the controller's text-lyrics generation as a no-argument click callback.
 */
package com.velvonor.player.ui

internal class GenerateTextLyricsAction(private val controller: MusicFeatureController) : () -> Unit {
    override fun invoke() {
        this.controller.generateTextLyrics()
    }
}

/*
 * When instant navigation is on, waits 400 ms and then switches it off.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

import kotlinx.coroutines.delay

suspend fun resetInstantNavigation(controller: MusicFeatureController) {
    if (controller.instantNavigation) {
        delay(400)
        controller.instantNavigation = false
    }
}

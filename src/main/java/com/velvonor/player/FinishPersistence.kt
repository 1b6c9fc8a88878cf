/*
 * Exposes the controller's finishPersistence as a suspending no-argument function value.
 */
package com.velvonor.player

import com.velvonor.player.ui.MusicFeatureController

internal class FinishPersistence(
    private val features: MusicFeatureController
) : suspend () -> Unit {
    override suspend fun invoke() {
        features.finishPersistence()
    }
}

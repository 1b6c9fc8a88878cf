package com.velvonor.player.ui

import androidx.compose.runtime.DisposableEffectResult
import com.velvonor.player.tutorial.TutorialTarget

/**
 * Returned from a DisposableEffect to drop this owner's anchor for [target] when the effect ends.
 */
internal class TutorialAnchorDisposer(
  private val tutorial: TutorialController,
  private val target: TutorialTarget,
  private val owner: Any,
) : DisposableEffectResult {
  override fun dispose() {
    // Compare-and-remove rather than a blind remove. The anchor map is shared, so a control that
    // leaves the composition and is put back can have its replacement already registered by the
    // time it disposes — and an unconditional remove would delete the live anchor instead of its own.
    if (tutorial.anchors[target]?.owner === owner) tutorial.anchors.remove(target)
  }
}

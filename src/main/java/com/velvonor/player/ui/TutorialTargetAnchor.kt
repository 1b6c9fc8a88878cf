package com.velvonor.player.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import com.velvonor.player.tutorial.TutorialTarget
import kotlinx.coroutines.delay

/** Registration machinery for a tutorial target's anchor. */
internal suspend fun registerTutorialAnchor(
  requester: BringIntoViewRequester,
  placed: MutableState<LayoutCoordinates?>,
  controller: TutorialController,
  target: TutorialTarget,
  owner: Any,
) {
  // Let layout settle, bring the control into view, wait a frame, then register the bounds it
  // actually has in the window.
  delay(400)
  requester.bringIntoView()
  // Suspends until the next frame, so the bounds read below reflect the scrolled position.
  withFrameNanos {}
  // Nothing is registered when the control was never placed or has since detached.
  placed.value?.let { coords ->
    if (coords.isAttached) controller.anchors[target] = TutorialAnchor(owner, coords.boundsInWindow())
  }
}

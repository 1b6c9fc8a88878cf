/*
 * Wraps locate as a no-argument callback, which does nothing when no step is running.
 */
package com.velvonor.player.ui

internal class TutorialCoachLocate(private val receiver: TutorialController) : Function0<Unit> {
  override fun invoke(): Unit = receiver.locate()
}

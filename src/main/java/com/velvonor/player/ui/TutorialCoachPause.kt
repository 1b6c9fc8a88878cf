/*
 * Wraps pause as a no-argument callback that leaves the running tutorial for the directory.
 */
package com.velvonor.player.ui

internal class TutorialCoachPause(private val receiver: TutorialController) : Function0<Unit> {
  override fun invoke(): Unit = receiver.pause()
}

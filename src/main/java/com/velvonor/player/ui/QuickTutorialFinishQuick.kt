/*
 * Wraps finishQuick as a no-argument callback: it marks the overview complete and returns to the
 * library.
 */
package com.velvonor.player.ui

internal class QuickTutorialFinishQuick(private val receiver: TutorialController) : Function0<Unit> {
  override fun invoke(): Unit = receiver.finishQuick()
}

/*
 * Wraps dismissWelcome as a no-argument callback that persists the dismissal in progress.
 */
package com.velvonor.player.ui

internal class TutorialDialogsDismissWelcome(private val receiver: TutorialController) : Function0<Unit> {
  override fun invoke(): Unit = receiver.dismissWelcome()
}

/*
 * Wraps directory as a no-argument callback, which also dismisses the welcome permanently.
 */
package com.velvonor.player.ui

internal class TutorialDialogsDirectory(private val receiver: TutorialController) : Function0<Unit> {
  override fun invoke(): Unit = receiver.directory()
}

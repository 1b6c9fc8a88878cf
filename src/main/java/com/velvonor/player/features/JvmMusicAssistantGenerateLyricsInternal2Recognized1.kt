/*
 * Passes each speech recognition progress update to the assistant's status method unchanged.
 */
package com.velvonor.player.features

import com.velvonor.player.model.ImportProgress

internal class SpeechRecognitionProgressRelay(private val receiver: JvmMusicAssistant) : (ImportProgress) -> Unit {
    override fun invoke(progress: ImportProgress) = receiver.status(progress)
}

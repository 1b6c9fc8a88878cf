/*
 * Deletes the given raw source audio file, and does nothing if it is missing.
 */
package com.velvonor.player.features

import java.nio.file.Files
import java.nio.file.Path

internal object DeleteRawSourceAudio : (Path) -> Unit {
    override fun invoke(input: Path) {
        Files.deleteIfExists(input)
    }
}

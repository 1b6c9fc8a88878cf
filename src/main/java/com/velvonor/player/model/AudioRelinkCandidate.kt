/*
 * A file offered for relinking, identified by source URI, file name and relative path.
 */
package com.velvonor.player.model

data class AudioRelinkCandidate(
    val sourceUri: String,
    val fileName: String,
    val relativePath: String
)

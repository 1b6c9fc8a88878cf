package com.velvonor.player.model

/** The assistant's task in progress: MusicTaskStatus() means none runs. */
data class MusicTaskStatus(
    val running: Boolean = false,
    val progress: ImportProgress = ImportProgress(),
)

/*
 * Snapshots import progress as stage, file, completed of total, optional fraction and detail.
 */
package com.velvonor.player.model

data class ImportProgress(
    val stage: String = "准备中",
    val fileName: String = "",
    val completed: Int = 0,
    val total: Int = 0,
    val fraction: Float? = null,
    val detail: String = ""
)

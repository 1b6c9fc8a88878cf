package com.velvonor.player.ui

/**
 * Default content type for task list items: every item maps to `null`.
 */
val MusicTasksScreenNoKey: (Any) -> Any? = { null }

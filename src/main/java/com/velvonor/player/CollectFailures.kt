/*
 * Watches the application task failure stream and shows each non-null failure as the import
 * message, falling back to the failure's class name when it has no message.
 */
package com.velvonor.player

import androidx.compose.runtime.MutableState

import com.velvonor.player.application.ApplicationTasks

internal suspend fun collectFailures(tasks: ApplicationTasks, importMessage: MutableState<String?>) {
    tasks.failures.collect { failure ->
        if (failure != null) {
            importMessage.value =
                "\u540e\u53f0\u4efb\u52a1\u672a\u5b8c\u6210\uff1a${failure.message ?: failure::class.simpleName.orEmpty()}"
        }
    }
}

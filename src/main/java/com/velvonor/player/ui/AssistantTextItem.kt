/*
 * Shows the string at an index of an untyped list as small body text, and a non-string entry fails
 * the cast.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class AssistantTextItem(private val items: List<*>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        Text(items[index] as String, style = MaterialTheme.typography.bodySmall)
    }
}

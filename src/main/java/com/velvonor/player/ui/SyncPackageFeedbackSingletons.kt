/*
 * Two fixed button labels for RowScope content, each kept as one shared lambda.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val continueLabel: @Composable RowScope.() -> Unit = {
    Text("继续使用应用")
}

private val doneLabel: @Composable RowScope.() -> Unit = {
    Text("完成")
}

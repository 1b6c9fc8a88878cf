/*
 * Renders the label for a row's expand/collapse toggle, driven by a caller-owned expanded flag.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ExpandToggleLabel(
    expanded: MutableState<Boolean>,
) {
    // Reading expanded.value here makes the label recompose whenever the flag flips.
    Text(if (expanded.value) "收起详情" else "查看步骤与失败原因")
}

/*
 * Keeps composable lambdas as top-level values so they can be reused: one simply passes its
 * content through, and the rest are fixed text labels for RowScope slots.
 */
package com.velvonor.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Adds no layout or modifiers, so calling it is the same as calling content directly.
 */
internal val wrappedContent: @Composable ((@Composable () -> Unit) -> Unit) =
    { content -> content() }

internal val redownloadAndPlayLabel: @Composable (RowScope.() -> Unit) =
    { Text("\u91cd\u65b0\u4e0b\u8f7d\u5e76\u64ad\u653e") }

internal val closeLabel: @Composable (RowScope.() -> Unit) =
    { Text("\u5173\u95ed") }

internal val relocateLocalFileLabel: @Composable (RowScope.() -> Unit) =
    { Text("\u91cd\u65b0\u5b9a\u4f4d\u672c\u5730\u6587\u4ef6") }

internal val findAlternateSourceLabel: @Composable (RowScope.() -> Unit) =
    { Text("\u6362\u6765\u6e90\u67e5\u627e") }

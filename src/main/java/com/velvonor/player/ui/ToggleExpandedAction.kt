/*
 * Builds a callback that flips the expanded flag each time it runs.
 */
package com.velvonor.player.ui

import androidx.compose.runtime.MutableState

fun toggleExpandedAction(expanded: MutableState<Boolean>): () -> Unit {
    return {
        expanded.value = !expanded.value
    }
}

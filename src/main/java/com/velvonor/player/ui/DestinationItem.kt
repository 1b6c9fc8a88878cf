/*
 * Pairs a library destination with the label and vector icon used to show it.
 */
package com.velvonor.player.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.velvonor.player.model.LibraryDestination

internal data class DestinationItem(
    val destination: LibraryDestination,
    val label: String,
    val icon: ImageVector
)

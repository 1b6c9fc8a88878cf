package com.velvonor.player.ui

import androidx.compose.ui.geometry.Rect

/** A control's on-screen bounds, tagged with the composition that owns it. */
data class TutorialAnchor(val owner: Any, val bounds: Rect)

/*
 * Supplies fixed composable content for a taste radar screen: a back icon, a share-button row and
 * a centered sparkle icon, each held as one top-level lambda.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.ResonanceColors

/**
 * The escaped string is this icon's content description, so accessibility services can announce
 * it.
 */
private val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        "\u8FD4\u56DE",
        tint = ResonanceColors.textPrimary
    )
}

/**
 * The RowScope receiver fits this into a button's row: a 16dp icon without a description, a 6dp
 * gap, then the label.
 */
private val shareButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Share,
        null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "\u751F\u6210\u6D77\u62A5",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The Box centers the 20dp icon inside whatever size the caller gives.
 */
private val autoAwesomeBox: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            Icons.Default.AutoAwesome,
            null,
            modifier = Modifier.size(20.dp),
            tint = ResonanceColors.primary
        )
    }
}

/*
 * Supplies one reusable button body: an icon, a gap and a bold label, laid out left to right by
 * the surrounding button row.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsTrackSourceDetails {
  val shareToAiButtonContent: (@Composable() (RowScope.() -> Unit)) = @Composable {
    // The icon has a null content description, so accessibility services announce only the label;
    // the 18dp icon and the 8dp spacer come before the text.
    Icon(Icons.Default.AutoAwesome, null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("分享给 AI 推荐相似曲目", fontWeight = FontWeight.SemiBold)
  }
}

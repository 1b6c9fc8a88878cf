/*
 * Provides fixed composable bodies as values on a single object: button labels, a headphone icon,
 * a close icon, a welcome title, and a renderer for one quick-tour lesson page. Because none of
 * them captures outer values, each is built once when the object loads, and every screen that
 * refers to it reuses that same instance. Most take a RowScope receiver, the shape of a row-based
 * content slot. The lesson renderer instead takes an Int index on an AnimatedContentScope receiver
 * and reads its page data from TutorialCatalog.quick. No mutable state is held here.
 */
package com.velvonor.player.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.tutorial.TutorialCatalog

// Shared, capture-free composable lambdas used by the tutorial screens.
object TutorialScreensSingletons {
  internal val `lambda$-116577751`: @Composable RowScope.() -> Unit = {
    Text(      "跳过，稍后再看")
  }
  /**
   * A null contentDescription marks the headphone icon as decorative, so accessibility services
   * skip it.
   */
  internal val `lambda$1248642863`: @Composable () -> Unit = {
    Icon(
      Icons.Default.Headphones,
      contentDescription = null,
      tint = ResonanceColors.primary    )
  }
  internal val `lambda$354707952`: @Composable () -> Unit = {
    Text(      "欢迎使用 Resonance")
  }
  internal val `lambda$-1459098345`: @Composable RowScope.() -> Unit = {
    Text(      "快速了解")
  }
  internal val `lambda$208198809`: @Composable RowScope.() -> Unit = {
    Text(      "跟着操作")
  }
  internal val `lambda$1643711096`: @Composable RowScope.() -> Unit = {
    Text(      "返回教程目录")
  }
  internal val `lambda$-293088554`: @Composable RowScope.() -> Unit = {
    Text(      "跟着操作")
  }
  internal val `lambda$2074170282`: @Composable RowScope.() -> Unit = {
    Text(      "图文说明")
  }
  internal val `lambda$1841791492`: @Composable RowScope.() -> Unit = {
    Text(      "从头练习")
  }
  /**
   * The index is the animated target value. During a transition, the outgoing and incoming pages
   * each render with their own index. An index outside the range of TutorialCatalog.quick throws
   * when the lesson is read.
   */
  internal val `lambda$164104658`: @Composable AnimatedContentScope.(Int) -> Unit = { index ->
    val lesson = TutorialCatalog.quick[index]
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(16.dp)    ) {
    TutorialIllustration(index, lesson)
    Text(          lesson.title,
      style = MaterialTheme.typography.headlineSmall,
      fontWeight = FontWeight.SemiBold        )
    Text(          lesson.body,
      style = MaterialTheme.typography.bodyLarge        )
    // Adds one icon-and-text row per point. If a lesson has no points, only the illustration,
    // title and body appear.
    for (point in lesson.points) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top    ) {
    Icon(
      Icons.Default.CheckCircle,
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = ResonanceColors.primary        )
    Text(          point,
      style = MaterialTheme.typography.bodyMedium        )
      }
    }
      }
  }
  internal val `lambda$-642011398`: @Composable RowScope.() -> Unit = {
    Text(      "上一步")
  }
  internal val `lambda$166336751`: @Composable RowScope.() -> Unit = {
    Text(      "下一步")
  }
  internal val `lambda$1388968824`: @Composable RowScope.() -> Unit = {
    Text(      "开始使用")
  }
  internal val `lambda$1638732410`: @Composable RowScope.() -> Unit = {
    Text(      "继续操作教学")
  }
  internal val `lambda$-255325435`: @Composable RowScope.() -> Unit = {
    Text(      "导入音乐")
  }
  internal val `lambda$-770183702`: @Composable RowScope.() -> Unit = {
    Text(      "跳过教程")
  }
  /**
   * Unlike the decorative icons above, this icon carries a description, so screen readers have a
   * label to announce for it.
   */
  internal val `lambda$1738223951`: @Composable () -> Unit = {
    Icon(
      Icons.Default.Close,
      contentDescription = "暂停教学"    )
  }
  internal val `lambda$1589967746`: @Composable RowScope.() -> Unit = {
    Text(      "已了解，下一步")
  }
  internal val `lambda$-470767431`: @Composable RowScope.() -> Unit = {
    Text(      "选择歌曲")
  }
  internal val `lambda$-462649520`: @Composable RowScope.() -> Unit = {
    Text(      "跳过本步")
  }
  internal val `lambda$1613771198`: @Composable RowScope.() -> Unit = {
    Text(      "定位本步")
  }
}

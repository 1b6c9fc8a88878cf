/*
 * Holds fixed composable lambdas as values on one object, so the same instance can be handed to a
 * UI slot wherever it is needed. Lambdas with a RowScope receiver fit the row-shaped content slots
 * of controls such as buttons. The plain ones fit title, icon or label slots. None of them takes
 * parameters or reads state: all text is constant and all colors come from ResonanceColors.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors

/**
 * Each property is initialized once with the object, so every caller shares one lambda instance
 * rather than building a new one.
 */
internal object `ComposableSingletons$ToolsScreensKt` {
    /**
     * About card body: a column padded by 16 dp, holding four texts spaced 6 dp apart and aligned
     * to the start edge.
     */
    internal val aboutCardContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the name line is bold and titleLarge, which sets it above the smaller detail
            // lines that follow.
            Text(
                "Resonance",
                style = MaterialTheme.typography.titleLarge,
                color = ResonanceColors.textPrimary,
                fontWeight = FontWeight.Bold
            )
            // The version label uses the primary color, so it stands apart from the two muted
            // bodySmall lines below it.
            Text(
                "版本：v0.6.12",
                style = MaterialTheme.typography.labelMedium,
                color = ResonanceColors.primary
            )
            Text(
                "平台：Android / Windows / Linux 原生跨平台 (Kotlin Multiplatform + Compose)",
                style = MaterialTheme.typography.bodySmall,
                color = ResonanceColors.muted
            )
            Text(
                "架构模式：Local-First · Zero Cloud Dependency · High Fidelity",
                style = MaterialTheme.typography.bodySmall,
                color = ResonanceColors.muted
            )
        }
    }

    internal val `lambda$557174996`: @Composable RowScope.() -> Unit = {
        Text("查看此版本完整发布说明")
    }

    internal val `lambda$1926403944`: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    /**
     * Heading row of a heart icon, an 8 dp gap and the title, centered vertically so the icon
     * lines up with the text.
     */
    internal val `lambda$996324143`: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The contentDescription is null, so accessibility services skip the icon and read
            // only the title after it.
            Icon(Icons.Default.Favorite, contentDescription = null, tint = ResonanceColors.primary)
            Spacer(Modifier.width(8.dp))
            Text("为作者充电", style = MaterialTheme.typography.titleLarge)
        }
    }

    internal val `lambda$102120467`: @Composable RowScope.() -> Unit = {
        Text("直接拉起支付宝扫码支付")
    }

    internal val `lambda$_1441527336`: @Composable RowScope.() -> Unit = {
        Text("前往爱发电主页赞助 (afdian.com)")
    }

    /**
     * The back arrow comes from the auto-mirrored set, so it flips in right-to-left layouts, and
     * its description gives screen readers a label.
     */
    internal val `lambda$_58366434`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ResonanceColors.textPrimary)
    }

    internal val `lambda$2147312264`: @Composable () -> Unit = {
        Text("本地歌词目录")
    }

    /**
     * Shown when no lyrics directory is set, and the dim color marks it as a placeholder rather
     * than a chosen value.
     */
    internal val `lambda$_913590745`: @Composable () -> Unit = {
        Text("未设置，使用自动查找", color = ResonanceColors.dim)
    }

    internal val `lambda$745272770`: @Composable RowScope.() -> Unit = {
        Text("保存目录")
    }

    /**
     * The muted color places this reset action visually below the save action.
     */
    internal val `lambda$338796111`: @Composable RowScope.() -> Unit = {
        Text("恢复自动查找", color = ResonanceColors.muted)
    }

    internal val `lambda$328212139`: @Composable RowScope.() -> Unit = {
        Text("选择歌词目录")
    }
}

/*
 * Holds reusable Compose content as top-level lambdas, each created once when the file's values
 * are initialized and then passed by callers into slot parameters. Lambdas with a RowScope
 * receiver match button-style content slots and lay their children out horizontally. Lambdas with
 * no receiver suit plain text or icon slots. The single ColumnScope lambda stacks a help list. No
 * state is shared and no call order is needed, because each lambda reads only fixed strings and
 * theme values when it runs.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.velvonor.player.design.ResonanceColors

/**
 * Has the same text as cancelDialogLabel and cancelGenerateLabel but is a distinct instance, so
 * changing one leaves the other two unchanged.
 */
internal val cancelButtonLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }

internal val targetLanguageHint: @Composable (() -> Unit) = { Text("目标语言，例如中文 / English / 日本語") }

/**
 * The 1–365 range appears only in the shown text, and nothing here checks the number the user
 * enters.
 */
internal val repeatDaysHint: @Composable (() -> Unit) = { Text("同首歌曲不重复天数（1–365）") }

internal val saveCooldownLabel: @Composable (RowScope.() -> Unit) = { Text("保存冷却期") }

/**
 * The 1–168 range is display text only, and the same holds for the 1–30 range in perRunCountHint
 * below.
 */
internal val intervalHoursHint: @Composable (() -> Unit) = { Text("间隔小时（1–168）") }

internal val perRunCountHint: @Composable (() -> Unit) = { Text("每次首数（1–30）") }

internal val saveRecommendPlanLabel: @Composable (RowScope.() -> Unit) = { Text("保存推荐计划") }

internal val bailianKeyHint: @Composable (() -> Unit) = { Text("百炼语音 API Key（留空复用千问 Key）") }

internal val wsUrlHint: @Composable (() -> Unit) = { Text("语音 WebSocket 地址（北京地域）") }

internal val monthlyLimitHint: @Composable (() -> Unit) = { Text("每月语音处理上限（分钟）") }

internal val saveVoiceConfigLabel: @Composable (RowScope.() -> Unit) = { Text("保存语音配置") }

/**
 * The icon's content description is null because the Text beside it already names the action. The
 * 18dp icon and 6dp spacer sit left of the text because RowScope places children in a row.
 */
internal val qrLoginButton: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.QrCodeScanner, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("扫码登录")
}

internal val webLoginButton: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.Language, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("网页快捷登录")
}

internal val saveAccountLabel: @Composable (RowScope.() -> Unit) = { Text("保存账号配置") }

/**
 * The error color is read from MaterialTheme during composition, so it follows whichever color
 * scheme encloses the button rather than a fixed value.
 */
internal val clearCookieLabel: @Composable (RowScope.() -> Unit) = {
    Text("清除 Cookie", color = MaterialTheme.colorScheme.error)
}

internal val httpsApiHint: @Composable (() -> Unit) = { Text("HTTPS API 地址") }

internal val restoreDefaultsLabel: @Composable (RowScope.() -> Unit) = { Text("恢复默认地址与模型") }

internal val apiKeyHint: @Composable (() -> Unit) = { Text("API Key") }

internal val saveLabel: @Composable (RowScope.() -> Unit) = { Text("保存") }

internal val testConnectionLabel: @Composable (RowScope.() -> Unit) = { Text("测试连接") }

internal val musicManagementHint: @Composable (RowScope.() -> Unit) = { Text("用于音乐管理") }

internal val screenshotRecognitionHint: @Composable (RowScope.() -> Unit) = { Text("用于截图识别") }

/**
 * Emits six title/body pairs in list order, calling SectionHeader with each title and following it
 * with its body, so every answer sits directly under its heading. The list is rebuilt each time
 * the lambda runs, and adding an entry only takes another pair.
 */
internal val faqContent: @Composable (ColumnScope.() -> Unit) = {
            listOf(
        "只需要一个开关" to "在设置或播放器中开启“统一播放音量”。应用会自动减小不同歌曲之间忽大忽小的差异，无需逐曲校准，也不用调整增益数值。关闭后按原始响度播放。",
        "第一次播放时发生什么" to "应用在本机分析整首音频。首次分析需要一些时间，播放会先开始，完成后平滑调整，不需要等待分析才能听歌。同一首歌的结果会缓存，后续直接使用。",
        "音量仍由你决定" to "手机或电脑的系统音量决定设备输出大小，播放器音量控制整个应用。自动平衡只是补偿歌曲之间的差异，不会自动修改系统音量，也不再记忆每首歌不同的主音量。",
        "会不会修改音频文件" to "不会。分析和播放增益只在播放时使用，原文件及其标签保持原样。为保护峰值，一些很安静的歌曲不会被强行放大到完全一样响。",
        "为何开启后仍有差异" to "录音动态、乐器和人声的分布不同，感受也会不同。目标是减少切歌时明显的音量跳变，而非压平音乐的所有强弱。静音、损坏或不支持的文件不会写入成功分析缓存。",
        "遇到异常怎么办" to "先关闭音量平衡比较。检查源文件是否完整、是否仍可访问；Windows／Linux 需要可用的 FFmpeg。分析失败时保留正常播放，并显示错误信息，不会改写音频。",
    ).forEach { (title, body) ->
                SectionHeader(title)
                // Only vertical padding is applied, so each body keeps the column's horizontal
                // alignment and separates from the next header by 8dp.
                Text(body, modifier = Modifier.padding(vertical = 8.dp), style = MaterialTheme.typography.bodyLarge)
            }
}

/**
 * Uses a 16dp icon and 2dp spacer, smaller than the 18dp/6dp login buttons. Its content matches
 * newChatButtonLabel, but the two are separate values, so editing one does not change the other.
 */
internal val newChatRowLabel: @Composable (RowScope.() -> Unit) = {
                        Icon(
                            Icons.Default.Add,
                            null,
                            Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(2.dp))
                        Text("新对话")
                    }

internal val historyLabel: @Composable (RowScope.() -> Unit) = {
                        Icon(
                            Icons.Default.Checklist,
                            null,
                            Modifier.size(16.dp),
                        )
                        Spacer(Modifier.width(2.dp))
                        Text("历史")
                    }

internal val tasksLabel: @Composable (RowScope.() -> Unit) = { Text("任务") }

internal val settingsLabel: @Composable (RowScope.() -> Unit) = { Text("设置") }

/**
 * This standalone icon has no visible Text beside it, so the action name is passed as the content
 * description instead of null.
 */
internal val newChatIcon: @Composable (() -> Unit) = { Icon(Icons.Default.Add, "新对话") }

internal val assistantOptionsIcon: @Composable (() -> Unit) = { Icon(Icons.Default.MoreVert, "助手选项") }

internal val chatHistoryLabel: @Composable (() -> Unit) = { Text("对话历史") }

internal val musicTasksLabel: @Composable (() -> Unit) = { Text("音乐任务") }

internal val assistantSettingsLabel: @Composable (() -> Unit) = { Text("助手设置") }

internal val removeImageLabel: @Composable (RowScope.() -> Unit) = { Text("移除图片") }

internal val playlistScreenshotIcon: @Composable (() -> Unit) = { Icon(Icons.Default.AddPhotoAlternate, "歌单截图") }

internal val chatPromptText: @Composable (() -> Unit) = { Text("聊聊音乐，或整理歌单", style = MaterialTheme.typography.bodyMedium) }

internal val closeLabel: @Composable (RowScope.() -> Unit) = { Text("关闭") }

internal val newChatButtonLabel: @Composable (RowScope.() -> Unit) = {
                            Icon(Icons.Default.Add, null, Modifier.size(16.dp))
                            Spacer(Modifier.width(2.dp))
                            Text("新对话")
                        }

/**
 * Tinted with ResonanceColors.muted instead of the default icon color. It carries its own
 * description because no label accompanies it.
 */
internal val deleteSessionIcon: @Composable (() -> Unit) = {
                        Icon(
                            Icons.Default.Delete,
                            "删除会话",
                            Modifier.size(18.dp),
                            tint = ResonanceColors.muted,
                        )
                    }

internal val goToSettingsLabel: @Composable (RowScope.() -> Unit) = { Text("前往设置") }

internal val cancelDialogLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }

/**
 * Unlike the other standalone icons, this one has a null description, so any accessible name must
 * come from the control that hosts it.
 */
internal val pictureInPictureIcon: @Composable (() -> Unit) = { Icon(Icons.Default.PictureInPicture, null) }

internal val floatingLyricsLabel: @Composable (() -> Unit) = { Text("开启桌面悬浮歌词") }

/**
 * Explains that showing floating lyrics on Android needs the system permission to draw over other
 * apps and points the user to system settings. The text itself performs no permission check.
 */
internal val overlayPermissionHint: @Composable (() -> Unit) = { Text("在 Android 上显示桌面悬浮歌词需要「显示在其他应用上层」的系统权限。请前往系统设置允许权限。") }

internal val startGenerateLabel: @Composable (RowScope.() -> Unit) = { Text("开始生成") }

internal val cancelGenerateLabel: @Composable (RowScope.() -> Unit) = { Text("取消") }

internal val syncLyricsHint: @Composable (() -> Unit) = { Text("根据音频生成同步歌词") }

internal val submitLabel: @Composable (RowScope.() -> Unit) = { Text("提交") }

internal val skipLabel: @Composable (RowScope.() -> Unit) = { Text("跳过") }

internal val dislikeReasonHint: @Composable (() -> Unit) = { Text("不喜欢的原因（可选）") }

internal val reasonLabel: @Composable (() -> Unit) = { Text("原因") }

internal val downloadImportLabel: @Composable (RowScope.() -> Unit) = { Text("下载并入库") }

internal val bilibiliImportLabel: @Composable (() -> Unit) = { Text("从 B 站导入音频") }

internal val videoLinkHint: @Composable (() -> Unit) = { Text("视频链接 / BV 号（支持分 P）") }

internal val readVideoInfoLabel: @Composable (RowScope.() -> Unit) = { Text("读取视频信息") }

internal val songNameLabel: @Composable (() -> Unit) = { Text("歌名") }

internal val artistLabel: @Composable (() -> Unit) = { Text("歌手") }

internal val albumLabel: @Composable (() -> Unit) = { Text("专辑") }

internal val customCoverLabel: @Composable (RowScope.() -> Unit) = { Text("自定义封面") }

internal val addToLibraryOnlyLabel: @Composable (() -> Unit) = { Text("仅加入曲库") }

internal val retranslateLabel: @Composable (RowScope.() -> Unit) = { Text("重译") }

/**
 * Like the labels before it, this value wraps one fixed string, with a RowScope receiver where the
 * value feeds a button slot.
 */
internal val languageDisplayLabel: @Composable (RowScope.() -> Unit) = { Text("语言与显示") }

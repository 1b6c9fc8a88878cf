/*
 * Renders a track's detail panel as a vertical Compose column. It shows, in order, an artist/album
 * line, an optional lyrics button, an optional listening-stats card, and then provenance and
 * file-property lines taken from a nullable MediaOrigin. Each optional section depends only on its
 * own parameter: onClick controls the button and stats controls the card, while preset is read
 * only inside that card. Version, source and cover lines always appear and fall back to fixed text
 * when data is missing; the other origin fields are skipped when blank or non-positive. No state
 * is kept, so the output depends only on the parameters.
 */
package com.velvonor.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.AudioEffectPreset
import com.velvonor.player.model.MediaOrigin
import com.velvonor.player.model.Track
import com.velvonor.player.model.TrackListeningStats
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun TrackSourceDetails(
    track: Track,
    origin: MediaOrigin?,
    /** 该歌曲的听歌统计，传入后在详情面板展示 */
    stats: TrackListeningStats? = null,
    /** 当前播放器激活的音效预设，与 stats 一同传入时在统计面板展示 */
    preset: AudioEffectPreset? = null,
    /** 非 null 时显示「查看歌词」按钮 */
    onClick: (() -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "${track.artist} · ${track.album}",
            style = MaterialTheme.typography.bodyMedium
        )

        // 「查看歌词」按钮——传入 onClick 时显示
        if (onClick != null) {
            FilledTonalButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 2.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.filledTonalButtonColors(
                    containerColor = ResonanceColors.primarySoft,
                    contentColor = ResonanceColors.primary
                )
            ) { Text("查看歌词") }
        }

        // 听歌统计面板（传入 stats 时展示）
        if (stats != null) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(ResonanceColors.canvasElevated.copy(alpha = 0.7f))
                    .border(1.dp, ResonanceColors.divider.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    "🎧 累计听歌时长：${stats.formattedDuration}",
                    color = ResonanceColors.primary,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Text(
                    "🔁 累计播放次数：${stats.playCount} 次",
                    color = ResonanceColors.muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // lastPlayedAt is formatted as epoch milliseconds; a zero or negative value means
                // no recorded play, so the line is left out rather than showing the epoch start.
                if (stats.lastPlayedAt > 0L) {
                    // A new formatter is built on every recomposition and uses the device's
                    // default locale and time zone.
                    Text(
                        "📅 上次收听：${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(stats.lastPlayedAt))}",
                        color = ResonanceColors.muted,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The preset line sits inside the stats card, so a preset passed without stats is
                // never shown; Off is hidden as well.
                if (preset != null && preset != AudioEffectPreset.Off) {
                    Text(
                        "🎛️ 当前音效：${preset.displayName}（${preset.subtitle}）",
                        color = ResonanceColors.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // A null origin or a null version both show the placeholder text.
        Text("音频：${origin?.version ?: "版本未确认"}")
        // takeIf turns a blank source into null, so an empty string gets the same fallback text as
        // a missing origin.
        Text("来源：${origin?.source?.takeIf { it.isNotBlank() } ?: "本地文件／旧导入记录"}")
        // Without a coverKind, the fallback wording depends on whether the track already has an
        // artworkPath.
        Text("封面：${origin?.coverKind ?: (if (track.artworkPath != null) "已有图片，来源未记录" else "本地内嵌封面或待匹配")}")
        // Comparing the safe-call chain with true treats a null origin and a null value the same
        // as blank.
        if (origin?.coverSource?.isNotBlank() == true) Text("封面目录：${origin.coverSource}")
        if (origin?.albumId?.isNotBlank() == true) Text("专辑标识：${origin.albumId}")
        // Each entry is kept only when present and non-blank or positive. For example, "flac",
        // 320000, 44100 and 2 give "FLAC · 320 kbps · 44100 Hz · 2 声道", because bitrate is divided
        // by 1000.
        val physicalProps = listOfNotNull(
            origin?.format?.takeIf { it.isNotBlank() }?.uppercase(),
            origin?.bitrate?.takeIf { it > 0 }?.let { "${it / 1000} kbps" },
            origin?.sampleRate?.takeIf { it > 0 }?.let { "$it Hz" },
            origin?.channels?.takeIf { it > 0 }?.let { "$it 声道" }
        )
        // When no property qualifies, the whole line is dropped instead of showing an empty label.
        if (physicalProps.isNotEmpty()) Text("实际文件：${physicalProps.joinToString(" · ")}")
        // This disclaimer appears for any non-null origin, and its wording is chosen by the
        // preserved flag.
        if (origin != null) {
            Text(
                if (origin.preserved) "保存原音轨；编码参数不能证明母带质量。"
                else "经过格式转换／旧记录未标明；不根据输出码率推定原音质。",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The check rejects a null origin, null evidence and blank evidence, so orEmpty below only
        // satisfies the nullable type.
        if (!origin?.evidence.isNullOrBlank()) {
            Text(origin?.evidence.orEmpty(), style = MaterialTheme.typography.bodySmall)
        }
        // A null or blank sourceUri is taken to mean there is no local copy, so the re-download
        // hint is shown.
        if (track.sourceUri.isNullOrBlank()) {
            Text("本地未下载，可到“下载与空间”重新获取。", color = MaterialTheme.colorScheme.primary)
        }
    }
}

/*
 * Turns a track list into a listening persona and shows it as a header card, an optional
 * listening-time row, a six-axis radar chart and per-dimension score rows. TasteRadarScreen
 * computes the persona and passes its dimensions to both TasteRadarChart and DimensionRow. The
 * share button hands that same persona to the caller. The chart turns each score into a fraction
 * of 100, animates it, and draws rings, axes, a data polygon and vertex dots on one Canvas. The
 * dimensions appear in the same fixed order in the chart and in the detail rows.
 */
package com.velvonor.player.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.motionDuration
import com.velvonor.player.model.TasteAnalyticsEngine
import com.velvonor.player.model.TasteDimensions
import com.velvonor.player.model.TastePersona
import com.velvonor.player.model.Track
import com.velvonor.player.platform.ResonanceBackHandler
import kotlin.math.cos
import kotlin.math.sin

/** 音乐品味雷达图可视化与个性化听觉人格画像看板 */
@Composable
fun TasteRadarScreen(
    tracks: List<Track>,
    onBack: () -> Unit,
    onOpenShareCard: (TastePersona) -> Unit,
    compact: Boolean = false
) {
    // Enabled unconditionally, so system back and the arrow button both end in the same onBack
    // callback.
    ResonanceBackHandler(enabled = true, onBack = onBack)

    // Keyed on tracks, so analysis reruns only when the list changes by equality. Other
    // recompositions reuse this persona, which keeps the share button, header, chart and rows on
    // one result.
    val persona = remember(tracks) { TasteAnalyticsEngine.analyze(tracks) }

    val scrollState = rememberScrollState()
    // The same padding goes to the header row and the scrolling column so their content edges line
    // up. Compact mode halves it from 40 to 20 dp.
    val listPadding = if (compact) 20.dp else 40.dp

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header sits outside the scrolling column, so the back button and share button stay
        // in place while the content below scrolls.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = listPadding, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = ResonanceColors.textPrimary)
            }

            Spacer(Modifier.width(8.dp))

            Text(
                "音乐品味画像",
                style = MaterialTheme.typography.titleLarge,
                color = ResonanceColors.textPrimary,
                fontWeight = FontWeight.Bold
            )

            // A weighted spacer takes all leftover width, pushing the share button to the trailing
            // edge whatever the title length.
            Spacer(Modifier.weight(1f))

            // The lambda passes the persona remembered above, not a fresh analysis, so the card
            // matches what is on screen.
            Button(
                onClick = { onOpenShareCard(persona) },
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ResonanceColors.primary,
                    contentColor = ResonanceColors.canvas
                ),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
            ) {
                Icon(Icons.Default.GridView, null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("生成画像报告卡片", style = MaterialTheme.typography.labelMedium)
            }
        }

        // Padding is applied after verticalScroll, so it lies inside the scrolled content and
        // scrolls along with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = listPadding, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight)
            ) {
                Column(modifier = Modifier.padding(24.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            modifier = Modifier.size(36.dp),
                            shape = CircleShape,
                            color = ResonanceColors.primary.copy(alpha = 0.2f)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(Icons.Default.Hearing, null, tint = ResonanceColors.primary, modifier = Modifier.size(16.dp))
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(persona.mainTaste, color = ResonanceColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                            Text(persona.subTaste, color = ResonanceColors.muted, fontSize = 13.sp)
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // 听歌时长数据卡片：仅在统计已加载时展示
                    val listeningStatsSnapshot = rememberListeningStats(LocalMusicFeatures.current?.services)
                    // Stats are read only once the snapshot reports loaded. Until then stats is
                    // null and the duration row below is skipped.
                    val stats = if (listeningStatsSnapshot.loaded) listeningStatsSnapshot.stats else null
                    // The error text depends only on error being non-null, not on loaded, so it
                    // can appear alongside the duration row.
                    listeningStatsSnapshot.error?.let {
                        Text(
                            text = "听歌记录暂不可用，原有记录已保留",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    // The row needs a positive total as well as loaded stats, so a loaded total of
                    // zero seconds still hides it.
                    if (stats != null && stats.totalListeningSeconds > 0) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(ResonanceColors.canvasElevated.copy(alpha = 0.6f))
                                .border(1.dp, ResonanceColors.divider.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column {
                                Text("🎧 累计听歌时长", color = ResonanceColors.muted, fontSize = 12.sp)
                                Text(
                                    stats.getFormattedTotalDuration(),
                                    color = ResonanceColors.primary,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            val todaySeconds = stats.getTodaySeconds()
                            // Today's column is shown only for a positive count. With SpaceBetween
                            // and a single child, the total stays at the start edge.
                            if (todaySeconds > 0) {
                                Column(horizontalAlignment = Alignment.End) {
                                    Text("今日收听", color = ResonanceColors.muted, fontSize = 12.sp)
                                    Text(
                                        stats.getTodayFormatted(),
                                        color = ResonanceColors.textPrimary,
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                    }

                    Text(persona.comment, color = ResonanceColors.muted, fontSize = 14.sp, lineHeight = 22.sp)

                    Spacer(Modifier.height(16.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        InfoPill("分析歌曲", "${persona.totalTracks} 首")
                        InfoPill("主导氛围", persona.personaTag)
                        // The guard is required because first() throws on an empty list; with no
                        // artists the row shows just two pills.
                        if (persona.topArtists.isNotEmpty()) {
                            InfoPill("偏好歌手", persona.topArtists.first())
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            Text(
                "六维听觉品味雷达",
                modifier = Modifier.fillMaxWidth(),
                color = ResonanceColors.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(8.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .background(ResonanceColors.raised, RoundedCornerShape(20.dp))
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The 300 dp box minus 16 dp padding on each side leaves 268 dp of height, so the
                // 260 dp chart fits centred without clipping.
                TasteRadarChart(
                    dimensions = persona.dimensions,
                    modifier = Modifier.size(260.dp)
                )
            }

            Spacer(Modifier.height(16.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ResonanceColors.glassLight)
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("维度细则", color = ResonanceColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))

                    // These six rows follow the same order as the values list in TasteRadarChart,
                    // so the rows read in axis order from the top vertex clockwise.
                    DimensionRow("流行敏锐度", persona.dimensions.popVibrancy, "捕捉当代流行与高频律动的敏感程度")
                    DimensionRow("复古情怀", persona.dimensions.retroNostalgia, "对岁月原声、经典金曲与叙事沉淀的眷恋")
                    DimensionRow("小众探索度", persona.dimensions.indieExploration, "突破主流旋律、挖掘独立与纯音原声的意愿")
                    DimensionRow("情绪共鸣度", persona.dimensions.emotionalResonance, "细腻慢歌、深情文字与内心独白的共鸣强度")
                    DimensionRow("节奏活力感", persona.dimensions.rhythmicEnergy, "充满动感节拍、能量涌动与高速律动的偏好")
                    DimensionRow("流派多样性", persona.dimensions.genreDiversity, "横跨多种曲风与不同风格歌手的杂食广度")
                }
            }
        }
    }
}

/**
 * Stacks a small dim label over an accented value; used for the three summary facts in the header
 * card.
 */
@Composable
private fun InfoPill(label: String, value: String) {
    Column {
        Text(label, color = ResonanceColors.dim, fontSize = 11.sp)
        Text(value, color = ResonanceColors.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Shows the label and a "score / 100" figure, then a bar filled to score / 100f and a description.
 * For example, 73 becomes a bar filled to 0.73 of its width.
 */
@Composable
private fun DimensionRow(label: String, score: Int, desc: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text(label, color = ResonanceColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text("$score / 100", color = ResonanceColors.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        LinearProgressIndicator(
            progress = { score / 100f },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = ResonanceColors.primary,
            trackColor = ResonanceColors.divider
        )
        Text(desc, color = ResonanceColors.dim, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * ================================================================
 * 六边形雷达图表 Canvas 核心绘制组件
 * ================================================================
 */
@Composable
fun TasteRadarChart(
    dimensions: TasteDimensions,
    modifier: Modifier = Modifier,
    fillColor: Color = ResonanceColors.primary.copy(alpha = 0.35f),
    strokeColor: Color = ResonanceColors.primary,
    gridColor: Color = ResonanceColors.divider
) {
    val labels = listOf("流行敏锐", "复古情怀", "小众探索", "情绪共鸣", "节奏活力", "流派多样")
    // List order sets the axes: index 0 is drawn at the top vertex and each following index one
    // step clockwise.
    val values = listOf(
        dimensions.popVibrancy,
        dimensions.retroNostalgia,
        dimensions.indieExploration,
        dimensions.emotionalResonance,
        dimensions.rhythmicEnergy,
        dimensions.genreDiversity
    )

    // One animated state per dimension, always six, so the composable calls keep a stable order.
    // Each targets score / 100f; for example, 50 targets 0.5. When dimensions change, each point
    // moves over a tween whose length comes from motionDuration(280).
    val animValues = values.map { target ->
        animateFloatAsState(targetValue = target / 100f, animationSpec = tween(motionDuration(280)))
    }

    // The colour is read here and captured into a local for use in the draw block, where it forms
    // the outer disc of each vertex dot.
    val raised = ResonanceColors.raised

    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The outer ring spans 72% of half the shorter side. In a 260 dp square that is 130 × 0.72
        // = 93.6 dp, leaving room around the hexagon.
        val maxRadius = size.minDimension / 2f * 0.72f
        val hexCount = 6
        // 2π / 6 ≈ 1.047 rad, so adjacent axes are 60° apart.
        val angleStep = (Math.PI * 2.0 / hexCount).toFloat()
        // Canvas y grows downward, so −π/2 points straight up, and increasing angles move
        // clockwise on screen.
        val startAngle = -Math.PI.toFloat() / 2f // 从六边形顶部开始顺时针

        // 绘制 5 层背景同心六边形网格线
        val gridRings = listOf(1, 2, 3, 4, 5)
        // Rings are drawn at 1/5 through 5/5 of maxRadius, so each ring marks another 20 points of
        // score.
        gridRings.forEach { level ->
            val ratio = level / 5f
            val radius = maxRadius * ratio
            val gridPath = Path()
            for (i in 0 until hexCount) {
                val angle = startAngle + i * angleStep
                val x = cx + radius * cos(angle)
                val y = cy + radius * sin(angle)
                // The first vertex starts the path and the rest connect to it. close() then adds
                // the sixth edge back to the start.
                if (i == 0) gridPath.moveTo(x, y) else gridPath.lineTo(x, y)
            }
            gridPath.close()
            drawPath(gridPath, color = gridColor, style = Stroke(width = 1.dp.toPx()))
        }

        // 绘制 6 条顶点射线轴线
        for (i in 0 until hexCount) {
            val angle = startAngle + i * angleStep
            val xEnd = cx + maxRadius * cos(angle)
            val yEnd = cy + maxRadius * sin(angle)
            drawLine(
                color = gridColor,
                start = Offset(cx, cy),
                end = Offset(xEnd, yEnd),
                strokeWidth = 1.dp.toPx()
            )
        }

        // 绘制六边形覆盖底色填充区域
        val dataPath = Path()
        for (i in 0 until hexCount) {
            // Reading the animated value inside the draw block redraws the Canvas on each
            // animation frame. For example, a settled score of 80 gives radius 0.8 × maxRadius,
            // placing that vertex on the fourth ring.
            val pointVal = animValues[i].value
            val radius = maxRadius * pointVal
            val angle = startAngle + i * angleStep
            val x = cx + radius * cos(angle)
            val y = cy + radius * sin(angle)
            if (i == 0) dataPath.moveTo(x, y) else dataPath.lineTo(x, y)
        }
        dataPath.close()

        // The polygon is filled first and stroked second, so the 2.5 dp outline stays fully
        // visible on top of the translucent fill.
        drawPath(dataPath, color = fillColor)
        drawPath(dataPath, color = strokeColor, style = Stroke(width = 2.5.dp.toPx()))

        // 绘制顶点小圆点高亮
        for (i in 0 until hexCount) {
            // Vertex positions are recomputed with the same formula as the polygon, so each dot
            // sits exactly on a polygon corner.
            val pointVal = animValues[i].value
            val radius = maxRadius * pointVal
            val angle = startAngle + i * angleStep
            val x = cx + radius * cos(angle)
            val y = cy + radius * sin(angle)
            // A 5 dp disc in the panel colour is drawn first, then a 3 dp disc in the stroke
            // colour over it. This leaves a 2 dp ring that separates the dot from the lines
            // beneath.
            drawCircle(color = raised, radius = 5.dp.toPx(), center = Offset(x, y))
            drawCircle(color = strokeColor, radius = 3.dp.toPx(), center = Offset(x, y))
        }
    }
}

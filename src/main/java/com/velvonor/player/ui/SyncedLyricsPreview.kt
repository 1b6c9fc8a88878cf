/*
 * Renders a fixed-height, vertically scrolling lyric preview: an intro row followed by one row per
 * lyric line, with the list following the active line. SyncedLyricsPreview builds the list and
 * hands each row's text to PreviewLyricRow. PreviewLyricRow animates color and scale for the
 * active row and measures its text through measureLyricPair. It tries the full styles first and
 * then smaller compact styles, keeping the first pair whose stacked height fits the viewport; if
 * neither fits, it shows a one-line label instead. Because the intro item comes first, a lyric's
 * list position is its line index plus one, and an activeIndex of -1 means the intro.
 */
package com.velvonor.player.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.design.ResonanceMotionTokens
import com.velvonor.player.design.lyricFocus
import com.velvonor.player.design.motionDuration
import com.velvonor.player.model.LyricDisplay
import com.velvonor.player.model.Lyrics

@Composable
fun SyncedLyricsPreview(
    lyrics: Lyrics,
    activeIndex: Int,
    display: LyricDisplay,
    stage: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
    availableHeight: Dp? = null,
) {
    // List position is activeIndex + 1 because the intro holds position 0; activeIndex 3 maps to
    // position 4, and activeIndex -1 maps to the intro at 0.
    val state = rememberLyricListState(lyrics.trackId, lyrics.lines, activeIndex = activeIndex + 1)
    val reducedMotion = LocalReducedMotion.current
    val density = LocalDensity.current
    val baseViewportHeight = if (stage) 264.dp else 112.dp
    // The viewport grows with the font scale; at fontScale 1.3 the non-stage 112dp becomes
    // 145.6dp.
    val responsiveViewportHeight = baseViewportHeight * density.fontScale
    // A caller-supplied availableHeight only caps the height; with stage 264dp and availableHeight
    // 200dp, the viewport is 200dp.
    val viewportHeight = availableHeight?.let { minOf(responsiveViewportHeight, it) } ?: responsiveViewportHeight
    // The key bundles every input that can change row content or size: display mode, font scale,
    // stage, compact and the lines.
    FollowLyric(
        listState = state,
        targetIndex = activeIndex + 1,
        enabled = true,
        reducedMotion = reducedMotion,
        key = listOf(display, density.fontScale, stage, compact, lyrics.lines),
    )
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(viewportHeight),
    ) {
        // Half the viewport as top and bottom content padding lets the first and last rows sit at
        // the vertical middle; a 112dp viewport gets 56dp on each side.
        val centerPadding = maxHeight / 2
        LazyColumn(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .height(maxHeight)
                .clipToBounds()
                .testTag("hero-lyrics-list"),
            contentPadding = PaddingValues(vertical = centerPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The intro row is active only while activeIndex is negative, and its index -1 yields
            // the test tag "hero-lyric--1".
            item(key = "intro") {
                PreviewLyricRow(
                    primary = "前奏 · 等待人声",
                    secondary = null,
                    active = activeIndex < 0,
                    stage = stage,
                    compact = compact,
                    index = -1,
                    availableHeight = maxHeight,
                )
            }
            // Keys join timestamp and position, so two lines sharing a timestamp still get
            // distinct keys.
            itemsIndexed(
                lyrics.lines,
                key = { index, line -> "${line.timestampMs}-$index" },
            ) { index, line ->
                val translation = line.translation?.takeIf(String::isNotBlank)
                // A secondary line appears only in Bilingual mode with a non-blank translation.
                val secondary = line.translation?.takeIf {
                    display == LyricDisplay.Bilingual && it.isNotBlank()
                }
                // In Translation mode the translation replaces the original text, which is used
                // when the translation is null or blank.
                PreviewLyricRow(
                    primary = if (display == LyricDisplay.Translation) translation ?: line.text else line.text,
                    secondary = secondary,
                    active = index == activeIndex,
                    stage = stage,
                    compact = compact,
                    index = index,
                    availableHeight = maxHeight,
                )
            }
        }
    }
}

@Composable
private fun PreviewLyricRow(
    primary: String,
    secondary: String?,
    active: Boolean,
    stage: Boolean,
    compact: Boolean,
    index: Int,
    availableHeight: Dp,
) {
    // The 220 ms base duration is passed through motionDuration before use.
    val color by animateColorAsState(
        targetValue = if (active) ResonanceColors.notice else ResonanceColors.muted,
        animationSpec = tween(220.motionDuration()),
        label = "previewLyricColor",
    )
    // Under reduced motion every row keeps scale 1, so only the color signals the active row;
    // otherwise inactive rows shrink to 94%.
    val emphasis by animateFloatAsState(
        targetValue = if (active || LocalReducedMotion.current) 1f else 0.94f,
        animationSpec = tween(220.motionDuration(), easing = ResonanceMotionTokens.exitEasing),
        label = "previewLyricScale",
    )
    // Stage rows use a 36/48sp headline. Non-stage compact rows use titleMedium unchanged, and
    // other rows use titleLarge at 22/30sp.
    val primaryStyle = if (stage) {
        MaterialTheme.typography.headlineLarge.copy(fontSize = 36.sp, lineHeight = 48.sp)
    } else {
        if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge.copy(
            fontSize = 22.sp,
            lineHeight = 30.sp,
        )
    }
    val secondaryBaseStyle = if (stage) {
        MaterialTheme.typography.titleMedium
    } else {
        MaterialTheme.typography.bodySmall
    }
    val layoutPrimaryStyle = primaryStyle.copy(fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    val layoutSecondaryStyle = secondaryBaseStyle.copy(textAlign = TextAlign.Center)
    // These fixed smaller sizes are used only as the second attempt, when the layout styles don't
    // fit.
    val compactPrimaryStyle = layoutPrimaryStyle.copy(fontSize = 16.sp, lineHeight = 21.sp)
    val compactSecondaryStyle = layoutSecondaryStyle.copy(fontSize = 12.sp, lineHeight = 16.sp)
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val horizontalPadding = 8.dp
    val verticalPadding = if (stage) 12.dp else 6.dp
    val textGap = 2.dp
    // The minimum is capped by availableHeight so a short viewport never forces a row taller than
    // itself.
    val rowMinimumHeight = if (stage || compact) 88.dp else 50.dp
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minOf(rowMinimumHeight, availableHeight))
            .testTag("hero-lyric-$index")
            .semantics { selected = active }
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, not the measured row size,
                // so animating emphasis doesn't shift the list layout.
                scaleX = emphasis
                scaleY = emphasis
            }
            .lyricFocus(active)
            .padding(horizontal = horizontalPadding, vertical = verticalPadding),
        contentAlignment = Alignment.Center,
    ) {
        // The height budget is the viewport height minus vertical padding, not this row's own
        // constraints; 112dp with 6dp padding leaves 100dp. Coercion keeps it from going negative.
        val contentHeight = (availableHeight - verticalPadding * 2).coerceAtLeast(0.dp)
        val contentHeightPx = with(density) { contentHeight.roundToPx() }
        // Only width is bounded, so the measured height reflects the whole wrapped text and can be
        // compared against the budget.
        val textLayoutConstraints = Constraints(maxWidth = constraints.maxWidth)
        // The full styles are tried first, then the compact ones. A null from both selects the
        // fallback label below.
        val selectedStyles = measureLyricPair(
            measurer = measurer,
            primary = primary,
            constraints = textLayoutConstraints,
            secondary = secondary,
            maxHeightPx = contentHeightPx,
            density = density,
            gap = textGap,
            primaryStyle = layoutPrimaryStyle,
            secondaryStyle = layoutSecondaryStyle,
        ) ?: measureLyricPair(
            measurer = measurer,
            primary = primary,
            constraints = textLayoutConstraints,
            secondary = secondary,
            maxHeightPx = contentHeightPx,
            density = density,
            gap = textGap,
            primaryStyle = compactPrimaryStyle,
            secondaryStyle = compactSecondaryStyle,
        )
        if (selectedStyles != null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The style comes from the layout that passed measurement, so the drawn text
                // matches what was checked, recolored with the animated color.
                val primaryLayout = selectedStyles.first
                BasicText(
                    text = primary,
                    style = primaryLayout.layoutInput.style.copy(color = color),
                    modifier = Modifier.fillMaxWidth(),
                )
                val secondaryLayout = selectedStyles.second
                if (secondaryLayout != null) {
                    // An inactive secondary line draws at 85% of the animated alpha; an active one
                    // matches the primary.
                    val secondaryColor = if (active) color else color.copy(alpha = color.alpha * 0.85f)
                    Box(
                        modifier = Modifier.padding(top = textGap),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        BasicText(
                            text = secondaryLayout.layoutInput.text,
                            style = secondaryLayout.layoutInput.style.copy(color = secondaryColor),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        } else {
            // This label is shown when neither style set lets the text fit the viewport.
            Text(
                text = "查看完整歌词",
                style = MaterialTheme.typography.labelMedium,
                color = color,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Returns both layouts only if neither overflows and their stacked height fits within maxHeightPx.
private fun measureLyricPair(
    measurer: TextMeasurer,
    primary: String,
    constraints: Constraints,
    secondary: String?,
    maxHeightPx: Int,
    density: Density,
    gap: Dp,
    primaryStyle: TextStyle,
    secondaryStyle: TextStyle,
): Pair<TextLayoutResult, TextLayoutResult?>? {
    // With only a width bound the text wraps onto as many lines as it needs.
    val primaryLayout = measurer.measure(
        text = AnnotatedString(primary),
        style = primaryStyle,
        constraints = constraints,
    )
    val secondaryLayout = secondary?.let {
        measurer.measure(
            text = AnnotatedString(it),
            style = secondaryStyle,
            constraints = constraints,
        )
    }
    // The gap counts only when a secondary layout exists; otherwise the block is the primary
    // height alone.
    val gapPx = secondaryLayout?.let { density.run { gap.roundToPx() } } ?: 0
    // With a primary of 60px, gap 5px and secondary 40px, the block is 105px and fits only if
    // maxHeightPx is at least 105.
    val blockHeight = primaryLayout.size.height + gapPx + (secondaryLayout?.size?.height ?: 0)
    val fitsInAtLeastOneLine = !primaryLayout.hasVisualOverflow &&
        (secondaryLayout == null || !secondaryLayout.hasVisualOverflow)
    // Returning null tells PreviewLyricRow to try the next style set or fall back to the label.
    return if (fitsInAtLeastOneLine && blockHeight <= maxHeightPx) {
        primaryLayout to secondaryLayout
    } else {
        null
    }
}

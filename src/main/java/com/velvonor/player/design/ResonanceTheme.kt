package com.velvonor.player.design

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.velvonor.player.platform.LyricsServices
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect

/** The colour roles every screen reads through [ResonanceColors] or [LocalResonanceColors]. */
@Immutable
data class ResonancePalette(
    val isDark: Boolean,
    val canvas: Color,
    val canvasElevated: Color,
    val raised: Color,
    val soft: Color,
    val surfaceSubtle: Color,
    val glass: Color,
    val glassLight: Color,
    val glassUltra: Color,
    val glassBorder: Color,
    val glassBorderSubtle: Color,
    val glassBorderGlow: Color,
    val divider: Color,
    val dividerStrong: Color,
    val textPrimary: Color,
    val muted: Color,
    val dim: Color,
    val dimmer: Color,
    val primary: Color,
    val primaryGlow: Color,
    val primarySoft: Color,
    val positive: Color,
    val positiveGlow: Color,
    val positiveSoft: Color,
    val notice: Color,
    val secondary: Color,
    val secondaryGlow: Color,
    val secondarySoft: Color,
    val info: Color,
    val shadow: Color,
)

val LightResonanceColors = ResonancePalette(
    isDark = false,
    canvas = Color(0xFFF2F4F1),
    canvasElevated = Color(0xFFFAFBF9),
    raised = Color(0xFFFFFFFF),
    soft = Color(0xFFE6EBE7),
    surfaceSubtle = Color(0xFFEDF1EE),
    glass = Color(0xFFFFFFFF).copy(alpha = 0.72f),
    glassLight = Color(0xFFFFFFFF).copy(alpha = 0.56f),
    glassUltra = Color(0xFFFFFFFF).copy(alpha = 0.86f),
    glassBorder = Color(0xFFFFFFFF).copy(alpha = 0.90f),
    glassBorderSubtle = Color(0xFF29342F).copy(alpha = 0.08f),
    glassBorderGlow = Color(0xFF2E8B7D).copy(alpha = 0.40f),
    divider = Color(0xFF29342F).copy(alpha = 0.10f),
    dividerStrong = Color(0xFF29342F).copy(alpha = 0.22f),
    textPrimary = Color(0xFF1B2420),
    muted = Color(0xFF56625C),
    dim = Color(0xFF7D8882),
    dimmer = Color(0xFFA3ACA7),
    primary = Color(0xFF2E8B7D),
    primaryGlow = Color(0xFF70D5C6),
    primarySoft = Color(0xFFD3ECE7),
    positive = Color(0xFF3C8D55),
    positiveGlow = Color(0xFF7BCB91),
    positiveSoft = Color(0xFFDAEFDF),
    notice = Color(0xFFC0703C),
    secondary = Color(0xFF6C77B8),
    secondaryGlow = Color(0xFF95A7E1),
    secondarySoft = Color(0xFFF3DDE2),
    info = Color(0xFF3F7FB0),
    shadow = Color(0xFF29342F).copy(alpha = 0.18f),
)

val DarkResonanceColors = ResonancePalette(
    isDark = true,
    canvas = Color(0xFF0F1416),
    canvasElevated = Color(0xFF171E20),
    raised = Color(0xFF20292B),
    soft = Color(0xFF2A3436),
    surfaceSubtle = Color(0xFF1A2224),
    glass = Color(0xFF1E2729).copy(alpha = 0.66f),
    glassLight = Color(0xFFFFFFFF).copy(alpha = 0.08f),
    glassUltra = Color(0xFF1E2729).copy(alpha = 0.84f),
    glassBorder = Color(0xFFFFFFFF).copy(alpha = 0.14f),
    glassBorderSubtle = Color(0xFFFFFFFF).copy(alpha = 0.06f),
    glassBorderGlow = Color(0xFF70D5C6).copy(alpha = 0.45f),
    divider = Color(0xFFFFFFFF).copy(alpha = 0.08f),
    dividerStrong = Color(0xFFFFFFFF).copy(alpha = 0.18f),
    textPrimary = Color(0xFFEAF0ED),
    muted = Color(0xFFAAB5B0),
    dim = Color(0xFF7F8A85),
    dimmer = Color(0xFF5B6661),
    primary = Color(0xFF70D5C6),
    primaryGlow = Color(0xFF9BE8DC),
    primarySoft = Color(0xFF1F4A45),
    positive = Color(0xFF7BCB91),
    positiveGlow = Color(0xFFA3E2B4),
    positiveSoft = Color(0xFF1E3A27),
    notice = Color(0xFFE4C68F),
    secondary = Color(0xFF95A7E1),
    secondaryGlow = Color(0xFFB8C5EE),
    secondarySoft = Color(0xFF4A2F38),
    info = Color(0xFF8CC3EA),
    shadow = Color(0xFF000000).copy(alpha = 0.45f),
)

/** The expanded player always draws on the dark palette, whatever the app theme. */
val immersivePlayerColors: ResonancePalette = DarkResonanceColors

val LocalResonanceColors = staticCompositionLocalOf { LightResonanceColors }

/** True when the user asked the system for reduced motion; animations then finish at once. */
val LocalReducedMotion = staticCompositionLocalOf { false }

/** False while the app is in the background, so decorative loops can pause. */
val LocalAppForeground = compositionLocalOf { true }

/** The haze state the glass surfaces blur; null where no backdrop is registered. */
val LocalGlassState = staticCompositionLocalOf<HazeState?> { null }

/** A duration in milliseconds, or 0 under reduced motion. */
@Composable
fun motionDuration(millis: Int): Int = if (LocalReducedMotion.current) 0 else millis

@Composable
@JvmName("motionDurationOf")
fun Int.motionDuration(): Int = motionDuration(this)

@Immutable
data class AlbumAtmosphere(
    val base: Color,
    val glow: Color,
    val edge: Color,
)

object ResonanceShapes {
    val button: Shape = RoundedCornerShape(14.dp)
    val artworkSmall: Shape = RoundedCornerShape(10.dp)
}

object ResonanceMotionTokens {
    val exitEasing: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val pageTravel: Dp = 48.dp
    val pageSlideSpec: FiniteAnimationSpec<IntOffset> = tween(durationMillis = 280, easing = exitEasing)
    val pageFadeInSpec: FiniteAnimationSpec<Float> = tween(durationMillis = 220, delayMillis = 60)
    val pageFadeOutSpec: FiniteAnimationSpec<Float> = tween(durationMillis = 140)
    val playerSpec: AnimationSpec<Float> = spring(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessMediumLow,
    )
}

object ResonanceIcons {
    val Play: ImageVector get() = Icons.Rounded.PlayArrow
    val Playlist: ImageVector get() = Icons.AutoMirrored.Rounded.QueueMusic
    val Favorite: ImageVector get() = Icons.Rounded.Favorite
    val Info: ImageVector get() = Icons.Rounded.Info
}

/**
 * A frosted surface: shadow, clip, the blurred backdrop from [LocalGlassState] (or the plain glass
 * colour when no backdrop is registered), a tonal tint and a gradient rim.
 */
@Composable
fun Modifier.resonanceGlass(
    shape: Shape,
    blurRadius: Dp = 20.dp,
    elevation: Dp = 0.dp,
    shadowElevation: Dp = elevation,
    tonalElevation: Dp = 0.dp,
    borderColors: List<Color> = listOf(ResonanceColors.glassBorder, ResonanceColors.glassBorderSubtle),
): Modifier {
    val hazeState = LocalGlassState.current
    val glass = ResonanceColors.glass
    val tonal = ResonanceColors.primary.copy(alpha = (tonalElevation.value / 100f).coerceIn(0f, 0.12f))
    val shadowColor = ResonanceColors.shadow
    val rim = if (borderColors.size > 1) Brush.verticalGradient(borderColors)
    else SolidColor(borderColors.firstOrNull() ?: Color.Transparent)
    val clipped = this
        .shadow(shadowElevation, shape, clip = false, ambientColor = shadowColor, spotColor = shadowColor)
        .clip(shape)
    val frosted = if (hazeState != null) {
        clipped.hazeEffect(
            state = hazeState,
            style = HazeStyle(backgroundColor = ResonanceColors.canvas, tint = HazeTint(glass), blurRadius = blurRadius),
        )
    } else {
        clipped.background(glass)
    }
    return frosted.background(tonal).border(1.dp, rim, shape)
}

/** Shrinks the element slightly while [interactionSource] reports a press. */
@Composable
fun Modifier.resonancePressable(interactionSource: InteractionSource): Modifier {
    val pressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.97f else 1f,
        animationSpec = tween(motionDuration(120), easing = ResonanceMotionTokens.exitEasing),
        label = "resonancePressable",
    )
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

/** An alert dialog on the app's raised glass colours. */
@Composable
fun FrostedAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier.border(1.dp, ResonanceColors.glassBorder, RoundedCornerShape(24.dp)),
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = text,
        shape = RoundedCornerShape(24.dp),
        containerColor = ResonanceColors.canvasElevated,
        iconContentColor = ResonanceColors.primary,
        titleContentColor = ResonanceColors.textPrimary,
        textContentColor = ResonanceColors.muted,
        properties = properties,
    )
}

/** Appearance actions of the settings screens; the folder picker is the platform's. */
class AppearanceController(private val lyrics: LyricsServices) {
    suspend fun chooseLyricsFolder(): String? = lyrics.chooseLyricsFolder()
}

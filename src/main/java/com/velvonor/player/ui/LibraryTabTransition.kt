/*
 * Switches between pages with a horizontal slide and fade. LibraryTabTransition passes an Int page
 * index and an index-order direction rule to ContinuousPageTransition. ContinuousPageTransition
 * converts the travel token to pixels and builds a new enter/exit pair each time the target
 * changes. Every state still on screen is wrapped in a Box whose modifiers depend on whether that
 * state equals the current target. Content therefore receives the state it is drawing, which may
 * be an outgoing page rather than the target.
 */
package com.velvonor.player.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceMotionTokens

/**
 * Horizontal page transition. States other than [targetState] that are still shown by
 * [AnimatedContent] can't take focus, are hidden from accessibility and swallow pointer input.
 *
 * [direction] gives the sign of the horizontal travel from the initial to the target state.
 * Animation is skipped when [instant] is set, motion is reduced or keyboard input is active.
 */
@Composable
fun <T> ContinuousPageTransition(
    targetState: T,
    modifier: Modifier = Modifier,
    instant: Boolean = false,
    direction: (initialState: T, targetState: T) -> Int,
    content: @Composable (animatedState: T) -> Unit
) {
    val disableAnimation = instant ||
        LocalReducedMotion.current ||
        LocalInputModeManager.current.inputMode == InputMode.Keyboard
    val density = LocalDensity.current
    // The slide lambdas return whole-pixel offsets, so the Dp token is rounded to pixels once with
    // the current density.
    val pageTravelPx = with(density) { ResonanceMotionTokens.pageTravel.roundToPx() }

    AnimatedContent(
        targetState = targetState,
        modifier = modifier.clipToBounds(),
        transitionSpec = {
            if (disableAnimation) {
                // With both sides None, the new page replaces the old one at once.
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                val pageDirection = direction(initialState, targetState)
                // The offset ignores the page width, so pages travel a fixed distance rather than
                // a full screen. For example, with direction 1 and 48px travel, the new page
                // starts 48px right of its place, and the old page moves to 48px left while
                // fading.
                slideInHorizontally(ResonanceMotionTokens.pageSlideSpec) { _ ->
                    pageDirection * pageTravelPx
                } + fadeIn(ResonanceMotionTokens.pageFadeInSpec) togetherWith
                    slideOutHorizontally(ResonanceMotionTokens.pageSlideSpec) { _ ->
                        -pageDirection * pageTravelPx
                    } + fadeOut(ResonanceMotionTokens.pageFadeOutSpec)
            }
        },
        label = "continuousPage"
    ) { animatedState ->
        val isTarget = animatedState == targetState
        // The target check runs on every recomposition, so a page that becomes the target again
        // mid-animation regains focus, semantics and input.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusProperties { canFocus = isTarget }
                .then(
                    if (isTarget) Modifier else Modifier.clearAndSetSemantics { }
                )
                .pointerInput(isTarget) {
                    // The key on isTarget restarts this block when the value flips, which cancels
                    // the consuming loop once the page becomes the target.
                    if (!isTarget) {
                        // Consume every event in the initial pass so the outgoing page gets no input
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent(PointerEventPass.Initial)
                                    .changes
                                    .forEach { it.consume() }
                            }
                        }
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            content(animatedState)
        }
    }
}

@Composable
fun LibraryTabTransition(
    page: Int,
    content: @Composable (animatedPage: Int) -> Unit
) {
    // An equal or higher index gives 1 and a lower index gives -1. For example, going from page 2
    // to page 0 gives -1, so the new page enters from the left.
    ContinuousPageTransition(
        targetState = page,
        modifier = Modifier.fillMaxSize(),
        direction = { initial, target -> if (target >= initial) 1 else -1 },
        content = content
    )
}

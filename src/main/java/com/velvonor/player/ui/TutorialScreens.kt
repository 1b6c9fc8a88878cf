/*
 * Draws the tutorial UI from a TutorialController, read from LocalTutorial or passed in. It covers
 * a welcome dialog and a chapter-finished dialog, a settings page that switches between a chapter
 * directory, a chapter read-through and a paged quick tour, and a coaching overlay for guided
 * steps. Elements that guided steps point at carry the tutorialTarget modifier, which writes their
 * window bounds into the controller's anchors map while their target is the current step's.
 * TutorialCoach reads that map, shifts the bounds into its own space, dims everything around the
 * target and places the instruction card away from it. Every progress label and button state is
 * derived from controller.progress.
 */
package com.velvonor.player.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velvonor.player.design.FrostedAlertDialog
import com.velvonor.player.design.LocalReducedMotion
import com.velvonor.player.design.ResonanceColors
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.platform.ResonanceBackHandler
import com.velvonor.player.tutorial.ChapterProgress
import com.velvonor.player.tutorial.QuickLesson
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialTarget

/**
 * Marks a composable as the place a tutorial step points at and keeps its bounds in
 * controller.anchors, keyed by target. It adds nothing when there is no controller or the current
 * step targets something else, so untargeted screens pay no layout cost.
 */
fun Modifier.tutorialTarget(target: TutorialTarget): Modifier = composed {
    // Without a LocalTutorial provider the modifier is left untouched.
    val controller = LocalTutorial.current ?: return@composed this
    // Only the element for the active step registers. When the step moves on, this branch drops
    // the effects below, and their disposal runs.
    if (controller.step?.target != target) return@composed this
    // Identifies this modifier instance so disposal only removes its own anchor.
    val identity = remember { Any() }
    val requester = remember { BringIntoViewRequester() }
    val coordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }

    // Keyed on controller and target, so disposal fires when the element leaves composition or the
    // step stops targeting it. The owner check stops a stale instance from removing an anchor that
    // a newer instance of the same target has already written.
    DisposableEffect(controller, target) {
        onDispose {
            if (controller.anchors[target]?.owner === identity) controller.anchors.remove(target)
        }
    }

    // Re-runs whenever the controller's locationRequest counter changes. The initial value 0 means
    // no request, so nothing scrolls on first composition.
    LaunchedEffect(controller.locationRequest, target) {
        if (controller.locationRequest == 0) return@LaunchedEffect
        // Scrolls the nearest scrollable parents until this element is in view.
        requester.bringIntoView()
        // Waits one frame so the scroll has been laid out before the bounds are read. Reading them
        // straight away would store the pre-scroll position.
        withFrameNanos { }
        // The coordinates may have been detached by the scroll or by navigation. A detached layout
        // cannot report window bounds, so the anchor is then left as it was.
        coordinates.value?.takeIf { it.isAttached }?.let { layout ->
            controller.anchors[target] = TutorialAnchor(identity, layout.boundsInWindow())
        }
    }

    // Every layout pass refreshes both the saved coordinates, which the locate effect uses, and
    // the anchor bounds. Anchors therefore follow scrolling and resizing without any explicit
    // request.
    bringIntoViewRequester(requester)
        .onGloballyPositioned { layout ->
            coordinates.value = layout
            // The map is overwritten on each pass, so a second element with the same target would
            // replace the first one's bounds.
            controller.anchors[target] = TutorialAnchor(identity, layout.boundsInWindow())
        }
        .testTag("tutorial-target-${target.name}")
}

@Composable
fun TutorialDialogs(tutorial: TutorialController, ready: Boolean) {
    // Keyed on loaded as well as ready, so the welcome offer is retried once the controller
    // finishes loading. It never fires while ready is false.
    LaunchedEffect(ready, tutorial.loaded) {
        if (ready) tutorial.offerWelcome()
    }

    // The welcome dialog offers three paths: quick() starts the paged tour, directory opens the
    // chapter list, and both the later button and an outside dismiss call dismissWelcome.
    if (tutorial.showWelcome) {
        FrostedAlertDialog(
            onDismissRequest = tutorial::dismissWelcome,
            icon = { Icon(Icons.Default.AutoAwesome, contentDescription = null) },
            title = { Text("欢迎来到晴音") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("选择适合你的方式，开始探索音乐。教程可离线阅读，随时保存在设置中。")
                    Button(onClick = { tutorial.quick() }, modifier = Modifier.fillMaxWidth()) { Text("快速了解") }
                    Text("几页图文认识主要功能，按自己的节奏浏览。", style = MaterialTheme.typography.bodySmall)
                    OutlinedButton(onClick = tutorial::directory, modifier = Modifier.fillMaxWidth()) { Text("跟着操作") }
                    Text("在实际界面逐步学习，按章节保存进度。", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = tutorial::dismissWelcome) { Text("稍后") } },
        )
    }
    // finishedChapterId is set elsewhere when a chapter ends. An id that TutorialCatalog cannot
    // resolve yields null, and no dialog is shown.
    val finishedChapter = tutorial.finishedChapterId?.let(TutorialCatalog::chapter)
    if (finishedChapter != null) {
        // A chapter with no saved progress falls back to an empty ChapterProgress, so the counts
        // read zero. The title changes wording whenever at least one step was skipped rather than
        // completed.
        val progress = tutorial.progress.chapters[finishedChapter.id] ?: ChapterProgress()
        FrostedAlertDialog(
            onDismissRequest = { tutorial.finishedChapterId = null },
            title = { Text(if (progress.skipped.isEmpty()) "这一章学完了" else "这一章已浏览完") },
            text = {
                Text(
                    "${finishedChapter.title}：完成 ${progress.completed.size} 步，跳过 ${progress.skipped.size} 步。" +
                        "可以随时从教程目录重新练习。",
                )
            },
            confirmButton = { TextButton(onClick = { tutorial.finishedChapterId = null }) { Text("完成") } },
        )
    }
}

@Composable
fun TutorialScreen(finished: Boolean, onBack: () -> Unit) {
    // Renders nothing when no controller is provided.
    val controller = LocalTutorial.current ?: return
    val chapter = controller.readingChapterId?.let(TutorialCatalog::chapter)
    // Back steps out one level at a time: quick tour to directory, chapter reading to directory,
    // directory to the caller's onBack. The order matches the when below, so quickMode wins even
    // if a chapter is also selected.
    ResonanceBackHandler(enabled = true) {
        when {
            controller.quickMode -> controller.directory()
            chapter != null -> controller.readingChapterId = null
            else -> onBack()
        }
    }

    when {
        // Three mutually exclusive views are picked in this order: quick tour, read-only chapter
        // text, chapter directory.
        controller.quickMode -> QuickTutorial(controller, finished)
        // Read mode lists every step's title and body without touching progress. Only the button
        // below starts guided practice.
        chapter != null -> ToolPage(
            title = chapter.title,
            onBack = { controller.readingChapterId = null },
            finished = finished,
            backContentDescription = "返回教程目录",
        ) {
            Text(chapter.description, color = ResonanceColors.muted)
            Spacer(Modifier.height(12.dp))
            // Starts the chapter through the controller, which decides which step to resume from.
            Button(onClick = { controller.start(chapter) }) { Text("按当前步骤继续") }
            chapter.steps.forEachIndexed { index, step ->
                SectionHeader("${index + 1}. ${step.title}")
                Text(step.body, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(bottom = 16.dp))
            }
        }
        else -> ToolPage(
            title = "使用教程",
            onBack = onBack,
            finished = finished,
            backContentDescription = "返回设置",
        ) {
            Text("快速认识，也可以一步步学会。", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text("学习进度保存在本机，退出后可回来继续。", color = ResonanceColors.muted, modifier = Modifier.padding(top = 6.dp, bottom = 18.dp))

            // A finished quick tour is passed as the argument to quick(), and both labels switch
            // to their re-browse wording.
            TutorialCard(
                "快速了解",
                if (controller.progress.quickCompleted) "已看完 · 随时重新浏览" else "四页图文 · 从音乐导入到更多功能",
            ) { Button(onClick = { controller.quick(controller.progress.quickCompleted) }) { Text(if (controller.progress.quickCompleted) "重新浏览" else "开始浏览") } }

            SectionHeader("跟着操作")
            TutorialCatalog.chapters.forEachIndexed { index, item ->
                val progress = controller.progress.chapters[item.id] ?: ChapterProgress()
                // A chapter counts as complete once nextStep reaches the step count. For a 5-step
                // chapter, nextStep 5 with no skips reads as completed, while nextStep 5 with two
                // skips reads as browsed with 2 skipped.
                val complete = progress.nextStep >= item.steps.size
                val status = when {
                    complete && progress.skipped.isEmpty() -> "已完成"
                    complete -> "已浏览 · ${progress.skipped.size} 步跳过"
                    // nextStep is zero-based, so nextStep 2 is shown as step 3. An untouched
                    // chapter shows its step count instead.
                    progress.nextStep > 0 -> "学到第 ${progress.nextStep + 1} 步"
                    else -> "${item.steps.size} 步"
                }
                TutorialCard("${index + 1}. ${item.title}", "${item.description} · $status") {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { controller.readingChapterId = item.id }) { Text("读一遍") }
                        Button(
                            onClick = { controller.start(item) },
                            modifier = Modifier.testTag("tutorial-start-${item.id}"),
                        ) { Text(if (complete) "重新练习" else if (progress.nextStep > 0) "继续学习" else "跟着操作") }
                        // Restart is offered only mid-chapter. Fresh and complete chapters already
                        // start over through the main button.
                        if (progress.nextStep > 0 && !complete) {
                            TextButton(onClick = { controller.start(item, restart = true) }) { Text("重新开始") }
                        }
                    }
                }
            }

            SectionHeader("常见问题")
            // A fixed list of question and answer pairs, each drawn as a header plus a padded
            // paragraph.
            listOf(
                "没有扫描到歌曲？" to "先确认音频权限或目录授权，Android 只能读取已授权范围。KGG 请在 Windows 使用匹配的本机酷狗密钥转换。",
                "为什么歌词没有滚动？" to "当前来源可能只有纯文本。可查找本地 LRC/KRC，或按歌词进阶章节主动生成同步歌词。",
                "登录或下载失败？" to "检查网络、登录凭据与任务错误。遇到 B 站官方验证需自行完成，教程不能绕过服务限制。",
                "AI 和语音如何计费？" to "使用自己的服务商账户。聊天按其计费规则，音频识别按时长；应用预算只作本地限制，不等同于实际账单。",
            ).forEach { (q, a) ->
                SectionHeader(q)
                Text(a, modifier = Modifier.padding(bottom = 10.dp))
            }
        }
    }
}

/**
 * Shared card for directory entries: a rounded glass surface with a title, a muted subtitle and a
 * slot for action buttons.
 */
@Composable
private fun TutorialCard(title: String, subtitle: String, content: @Composable () -> Unit) {
    Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp), shape = RoundedCornerShape(18.dp), color = ResonanceColors.glassLight, border = BorderStroke(1.dp, ResonanceColors.divider)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = ResonanceColors.muted, style = MaterialTheme.typography.bodyMedium)
            content()
        }
    }
}

/**
 * The paged quick tour. The current page lives in controller.progress.quickPage, so leaving and
 * reopening the tour resumes on the same page.
 */
@Composable
private fun QuickTutorial(controller: TutorialController, finished: Boolean) {
    val page = controller.progress.quickPage
    val reducedMotion = LocalReducedMotion.current
    ToolPage("快速了解", onBack = controller::directory, finished = finished, backContentDescription = "返回教程目录") {
        // The counter is one-based. Page index 1 of 4 shows 2 / 4.
        Text("${page + 1} / ${TutorialCatalog.quick.size}", color = ResonanceColors.primary, style = MaterialTheme.typography.labelLarge)
        // The fraction uses page + 1, so the bar is never empty. With 4 lessons, index 0 fills
        // 0.25 and the last index fills 1.0.
        LinearProgressIndicator({ (page + 1f) / TutorialCatalog.quick.size }, Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 18.dp))
        // Crossfades between lessons. With reduced motion both durations are 0, so the swap is
        // instant.
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                fadeIn(tween(if (reducedMotion) 0 else 160)) togetherWith fadeOut(tween(if (reducedMotion) 0 else 100))
            },
            label = "quickTutorial",
        ) { index ->
            val lesson = TutorialCatalog.quick[index]
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                TutorialIllustration(index, lesson)
                Text(lesson.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                lesson.points.forEach { bullet -> Text("• $bullet", style = MaterialTheme.typography.bodyLarge) }
            }
        }
        Spacer(Modifier.height(20.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The previous button is hidden on the first page, so quickPage is never asked for a
            // negative index.
            if (page > 0) OutlinedButton(onClick = { controller.quickPage(page - 1) }) { Text("上一页") }
            // Before the last page, a next button is shown. The last page replaces it with
            // finishing choices that all call finishQuick first, then optionally open the
            // directory or the import destination.
            if (page < TutorialCatalog.quick.lastIndex) {
                Button(onClick = { controller.quickPage(page + 1) }) { Text("下一页") }
            } else {
                Button(onClick = controller::finishQuick) { Text("看完了") }
                OutlinedButton(onClick = { controller.finishQuick(); controller.directory() }) { Text("看细节") }
                TextButton(onClick = { controller.finishQuick(); controller.onNavigate(LibraryDestination.Import) }) { Text("导入音乐") }
            }
            // Skip dismisses the welcome and goes to the library. It does not call finishQuick, so
            // the tour stays marked as unfinished.
            TextButton(onClick = { controller.dismissWelcome(); controller.onNavigate(LibraryDestination.Library) }) { Text("跳过") }
        }
        Text("随时在「设置 → 使用教程」中继续。", modifier = Modifier.padding(top = 12.dp), color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Illustration card for a quick lesson. Indexes 0 to 2 get their own icon, and every later index
 * shares the queue icon.
 */
@Composable
internal fun TutorialIllustration(index: Int, lesson: QuickLesson) {
    val icon = when (index) {
        0 -> Icons.Default.LibraryMusic
        1 -> Icons.Default.Headphones
        2 -> Icons.Default.AutoAwesome
        else -> Icons.AutoMirrored.Filled.QueueMusic
    }
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = ResonanceColors.primarySoft) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Icon(icon, null, tint = ResonanceColors.primary, modifier = Modifier.size(30.dp))
                // The first illustration entry is the card's heading. first() throws on an empty
                // list, so every lesson needs at least one entry.
                Text(lesson.illustration.first(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text("界面示意", style = MaterialTheme.typography.labelSmall, color = ResonanceColors.muted)
            }
            // Each remaining entry becomes its own translucent row under the heading.
            lesson.illustration.drop(1).forEach { item ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = ResonanceColors.canvas.copy(alpha = 0.8f)) {
                    Text(item, Modifier.padding(8.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * The guided-step overlay. It draws nothing unless the controller has both a current step and a
 * chapter.
 */
@Composable
fun TutorialCoach(tutorial: TutorialController) {
    val step = tutorial.step ?: return
    val chapter = tutorial.chapter ?: return
    // The overlay's own window offset, updated on layout, is used to convert anchor bounds out of
    // window coordinates.
    val rootPosition = remember { mutableStateOf(Offset.Zero) }
    // Keyed on step and chapter, so every new step starts expanded even if the previous one was
    // collapsed.
    val collapsed = remember(step.id, chapter.id) { mutableStateOf(false) }
    val density = LocalDensity.current
    val anchor = tutorial.anchors[step.target]
    // Anchor bounds are in window coordinates; shift them into this overlay's space.
    val targetRect = anchor?.bounds?.translate(-rootPosition.value)
    // A step that needs a track cannot be done until one is available. The card then swaps its
    // body text and its action button.
    val missingTrack = step.needsTrack && !tutorial.hasTrack
    val focusColor = ResonanceColors.primary
    // Back pauses the tutorial rather than leaving the current screen.
    ResonanceBackHandler(true) { tutorial.pause() }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .imePadding()
            .onGloballyPositioned { rootPosition.value = it.positionInWindow() }
            .testTag("tutorial-coach"),
    ) {
        // The constraints are turned into pixels so the target can be clipped against the
        // overlay's bounds.
        val rootWidthPx = with(density) { maxWidth.toPx() }
        val rootHeightPx = with(density) { maxHeight.toPx() }
        // Clips the target to the overlay. A target scrolled fully out of view intersects to an
        // empty or negative rect, and anything 1px or smaller on either side counts as not
        // visible.
        val visibleTarget = targetRect
            ?.intersect(Rect(0f, 0f, rootWidthPx, rootHeightPx))
            ?.takeIf { it.width > 1f && it.height > 1f }

        Canvas(Modifier.matchParentSize()) {
            // Dim everything except a rounded cut-out around the target.
            val scrim = Path().apply {
                // Even-odd filling turns the inner rounded rect into a hole in the full-screen
                // rect, so the target stays undimmed.
                fillType = PathFillType.EvenOdd
                addRect(Rect(Offset.Zero, size))
                visibleTarget?.let {
                    // The hole is inflated by 4dp so the highlight does not touch the target's
                    // edges.
                    addRoundRect(RoundRect(it.inflate(4.dp.toPx()), 12.dp.toPx(), 12.dp.toPx()))
                }
            }
            drawPath(scrim, Color.Black.copy(alpha = 0.38f))
            visibleTarget?.let {
                // The outline is drawn on the same 4dp-expanded rect as the hole, with the same
                // 12dp corners, so it traces the cut-out exactly.
                drawRoundRect(
                    focusColor,
                    it.topLeft - Offset(4.dp.toPx(), 4.dp.toPx()),
                    Size(it.width + 8.dp.toPx(), it.height + 8.dp.toPx()),
                    CornerRadius(12.dp.toPx()),
                    style = Stroke(2.dp.toPx()),
                )
            }
        }

        // The card goes to the half of the screen away from the target. On a 2000px-tall overlay,
        // a target centred at y 1400 puts the card at the top. With no visible target the card
        // stays at the bottom.
        val placeAtTop = visibleTarget != null && visibleTarget.center.y > rootHeightPx / 2f
        // Height is capped at 46% of the overlay, or 27% when collapsed. The polite live region
        // lets accessibility services announce step changes without interrupting.
        Surface(
            modifier = Modifier
                .align(if (placeAtTop) Alignment.TopCenter else Alignment.BottomCenter)
                .padding(12.dp)
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .heightIn(max = maxHeight * if (collapsed.value) 0.27f else 0.46f)
                .semantics { liveRegion = LiveRegionMode.Polite },
            shape = RoundedCornerShape(20.dp),
            color = ResonanceColors.canvas,
            shadowElevation = 12.dp,
            border = BorderStroke(1.dp, focusColor.copy(alpha = 0.5f)),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The step position is shown one-based against the chapter's step count.
                    Text(
                        "${chapter.title} · ${tutorial.stepIndex + 1}/${chapter.steps.size}",
                        Modifier.weight(1f),
                        color = focusColor,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // Collapsing hides the body, the hint and the locate button but keeps the
                    // title and the main actions.
                    IconButton(onClick = { collapsed.value = !collapsed.value }) {
                        Icon(
                            if (collapsed.value) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
                            contentDescription = if (collapsed.value) "展开说明" else "收起说明",
                        )
                    }
                    IconButton(onClick = tutorial::pause) {
                        Icon(Icons.Default.Close, contentDescription = "退出教程")
                    }
                }
                // weight(1f) gives this column the space left under the capped height, so long
                // step text scrolls instead of pushing the buttons off the card.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(step.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    if (!collapsed.value) {
                        // When no track is available, this message replaces the step body.
                        Text(
                            if (missingTrack) "先选择一首歌曲再继续这一操作。还没有音乐时可跳过本步，稍后在教程中重新练习。" else step.body,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The hint is shown only when the target is not visible and the step is
                        // not blocked on a track.
                        if (visibleTarget == null && !missingTrack) {
                            Text("可以滚动查找目标，或点击“定位本步”。", color = ResonanceColors.muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Steps with no completion condition are finished by hand with this
                        // button. A step that has a condition gets a shortcut to the library only
                        // while it lacks a track, and otherwise has no finish button here.
                        if (step.completion == null) {
                            Button(onClick = { tutorial.advance() }) { Text("完成") }
                        } else if (missingTrack) {
                            Button(onClick = { tutorial.onNavigate(LibraryDestination.Library) }) { Text("去选歌") }
                        }
                        // Skipping advances with skipped = true, so the step can be counted apart
                        // from completed ones in the chapter's progress.
                        TextButton(onClick = { tutorial.advance(skipped = true) }) { Text("跳过") }
                        if (!collapsed.value) {
                            // Calls the controller's locate, and is only offered while the card is
                            // expanded.
                            TextButton(onClick = tutorial::locate) { Text("定位本步") }
                        }
                    }
                }
            }
        }
    }
}

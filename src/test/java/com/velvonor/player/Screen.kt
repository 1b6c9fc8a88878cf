package com.velvonor.player

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

/** Reads and drives what Compose shows, dialogs included, through the semantics tree. */
object Screen {
    /**
     * Robolectric empties the main looper between tests. A dispatch that Compose's main dispatcher posted
     * as the last test ended (an artwork decode finishing late) is lost with it, and the dispatcher then
     * waits for it for ever: nothing recomposes. Call before a test shows Compose content: posts it again.
     */
    fun reviveMainDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        fun field(name: String) = dispatcher.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(dispatcher)
        val callback = field("dispatchCallback")
        if (field("scheduledTrampolineDispatch") == true) (field("handler") as Handler).post(callback as Runnable)
        if (field("scheduledFrameDispatch") == true) (field("choreographer") as Choreographer).postFrameCallback(callback as Choreographer.FrameCallback)
    }

    /** Every Compose root on screen (dialogs live in windows of their own). */
    fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        fun find(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.filterIsInstance<View>().flatMap(::find)
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** After a layout pass, so lazy lists and dialogs have composed what they show. */
    fun nodes() = roots().onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts and content descriptions on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.labels() }

    /** The first node whose text or content description is [text]. */
    fun node(text: String): SemanticsNode? = nodes().firstOrNull { text in it.labels() }

    /** Types [text] into the text field labelled [label] (its label, placeholder or current text). */
    fun input(label: String, text: String) {
        val field = nodes().firstOrNull { n -> SemanticsActions.SetText in n.config && (label in n.labels() || n.all().any { label in it.labels() }) }
            ?: throw AssertionError("no text field \"$label\" among ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(androidx.compose.ui.text.AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sets the slider labelled [text] to [value], as a drag would. */
    fun slide(text: String, value: Float) {
        val node = nodes().firstOrNull { text in it.labels() && SemanticsActions.SetProgress in it.config }
        checkNotNull(node) { "no slider \"$text\"" }.config[SemanticsActions.SetProgress].action!!.invoke(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the node labelled [text] ([last]: the last one, e.g. a dialog's button over the screen's), or the nearest clickable node around it. */
    fun click(text: String, last: Boolean = false) {
        var node: SemanticsNode? = (if (last) nodes().lastOrNull { text in it.labels() } else node(text))
            ?: throw AssertionError("no node \"$text\" among ${texts()}")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the node labelled [text] (null: the switch) on the same row as the node labelled [anchor]; [idle]: then runs the looper dry. */
    fun clickNear(anchor: String, text: String?, idle: Boolean = true) {
        val row = (node(anchor) ?: throw AssertionError("no node \"$anchor\" among ${texts()}")).boundsInRoot.center.y
        var target = nodes().filter { if (text == null) SemanticsProperties.ToggleableState in it.config else text in it.labels() }
            .minByOrNull { kotlin.math.abs(it.boundsInRoot.center.y - row) }
        while (target != null && SemanticsActions.OnClick !in target.config) target = target.parent
        checkNotNull(target) { "nothing \"$text\" near \"$anchor\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        if (idle) shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [text] into the text field labelled (or showing the placeholder) [label]. */
    fun type(label: String, text: String) {
        var node: SemanticsNode? = node(label) ?: throw AssertionError("no node \"$label\" among ${texts()}")
        while (node != null && SemanticsActions.SetText !in node.config) node = node.parent
        checkNotNull(node) { "\"$label\" is no text field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

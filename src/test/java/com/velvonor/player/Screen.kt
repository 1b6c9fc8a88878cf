package com.velvonor.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Shadows.shadowOf

/** Reads and drives what Compose shows, dialogs included, through the semantics tree. */
object Screen {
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
    private fun nodes() = roots().onEach { it.measureAndLayoutForTest() }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts and content descriptions on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.labels() }

    /** The first node whose text or content description is [text]. */
    fun node(text: String): SemanticsNode? = nodes().firstOrNull { text in it.labels() }

    /**
     * Compose's main-thread dispatcher outlives a test. A dispatch still due when a test ended (its
     * looper is cleared) leaves it waiting for ever, and no later composition would recompose: this
     * lets it schedule again, so what it holds runs on the next turn of the looper.
     */
    fun freeComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach { name ->
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    }

    /** Sets the slider labelled [text] to [value], as a drag would. */
    fun slide(text: String, value: Float) {
        val node = nodes().firstOrNull { text in it.labels() && SemanticsActions.SetProgress in it.config }
        checkNotNull(node) { "no slider \"$text\"" }.config[SemanticsActions.SetProgress].action!!.invoke(value)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the node labelled [text], or the nearest clickable node around it. */
    fun click(text: String) {
        var node: SemanticsNode? = node(text) ?: throw AssertionError("no node \"$text\" among ${texts()}")
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

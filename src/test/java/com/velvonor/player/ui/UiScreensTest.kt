package com.velvonor.player.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialProgress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiScreensTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Every Compose root on screen, dialogs included (they live in their own windows). */
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>
        fun find(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return views.filterIsInstance<View>().flatMap(::find)
    }

    private fun nodeWithText(text: String): SemanticsNode? {
        fun search(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                ?: node.children.firstNotNullOfOrNull(::search)
        return roots().firstNotNullOfOrNull { search(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun click(text: String) {
        val node = nodeWithText(text) ?: throw AssertionError("no node \"$text\"")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun renamePlaylistDialogOpensConfirmsAndCloses() {
        var renamed: String? = null
        activity.setContent {
            var open by remember { mutableStateOf(false) }
            Button(onClick = { open = true }) { Text("重命名") }
            if (open) RenamePlaylistDialog("晨间", { open = false }) { renamed = it; open = false }
        }
        idle()
        assertNull(nodeWithText("重命名歌单"))
        click("重命名")
        assertNotNull(nodeWithText("重命名歌单"))
        click("取消")
        assertNull(nodeWithText("重命名歌单"))
        click("重命名")
        click("保存")
        assertEquals("晨间", renamed)
        assertNull(nodeWithText("重命名歌单"))
    }

    @Test
    fun tutorialScreenOpensAChapterAndGoesBackToTheDirectory() {
        val saved = mutableListOf<TutorialProgress>()
        val controller = TutorialController { saved += it }
        var backs = 0
        activity.setContent {
            CompositionLocalProvider(LocalTutorial provides controller) { TutorialScreen(false) { backs++ } }
        }
        idle()
        val chapter = TutorialCatalog.chapters.first()
        assertNotNull(nodeWithText("使用教程"))
        click("读一遍")
        assertEquals(chapter.id, controller.readingChapterId)
        assertNotNull(nodeWithText(chapter.title))
        assertNotNull(nodeWithText("按当前步骤继续"))
        val back = roots().first().semanticsOwner.rootSemanticsNode.let { root ->
            fun search(n: SemanticsNode): SemanticsNode? =
                n.takeIf { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("返回教程目录") == true }
                    ?: n.children.firstNotNullOfOrNull(::search)
            search(root)!!
        }
        back.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        assertNull(controller.readingChapterId)
        assertNotNull(nodeWithText("使用教程"))
        assertEquals(0, backs)
    }
}

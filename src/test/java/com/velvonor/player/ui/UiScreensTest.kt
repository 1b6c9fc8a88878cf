/*
 * Robolectric UI tests for the player's Compose screens. One test drives the whole app that
 * PlatformFixture launches, and the rest compose TutorialScreen or LibraryShell directly into a
 * bare ComponentActivity. Each interaction goes through the semantics trees returned by
 * Screen.roots(): a helper finds a node by text, test tag or content description, invokes its
 * OnClick action, then pumps the main looper and lays out every root so the next assertion sees
 * the recomposed UI. The shell's callbacks write into fields of the test instance (destination,
 * deleted), so each test can read what its clicks changed. The activity is built when the instance
 * is created and torn down in end().
 */
package com.velvonor.player.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.velvonor.player.PlatformFixture
import com.velvonor.player.Screen
import com.velvonor.player.model.LibraryDestination
import com.velvonor.player.model.LyricsUiState
import com.velvonor.player.model.PlayerState
import com.velvonor.player.model.Playlist
import com.velvonor.player.model.Track
import com.velvonor.player.tutorial.TutorialCatalog
import com.velvonor.player.tutorial.TutorialProgress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class UiScreensTest {
    /**
     * Screen.reviveMainDispatcher() runs inside let before the activity is built and set up, and
     * its result is discarded.
     */
    private val controller = Screen.reviveMainDispatcher().let { Robolectric.buildActivity(ComponentActivity::class.java).setup() }
    private val activity = controller.get()

    /** The composition ends with the test, so none of its work is still due when the next test starts. */
    @After
    fun end() {
        // The lifecycle is walked in the order the framework expects (pause, stop, destroy), and
        // the idle that follows drains whatever the teardown posted to the main looper.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Idles, lays out every root, then idles again, so work queued during the layout pass also
     * runs before the caller asserts.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        Screen.roots().forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper frame by frame for 1.2 s with a layout pass each frame (lazy lists compose while measured). */
    private fun settle() = repeat(60) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Screen.roots().forEach { it.measureAndLayoutForTest() }
    }

    /**
     * A depth-first, pre-order search that returns the first node whose Text list has an entry
     * exactly equal to text, trying the roots in Screen.roots() order, or null when none matches.
     */
    private fun nodeWithText(text: String): SemanticsNode? {
        fun search(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                ?: node.children.firstNotNullOfOrNull(::search)
        return Screen.roots().firstNotNullOfOrNull { search(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun click(text: String) {
        val node = nodeWithText(text) ?: throw AssertionError("no node \"$text\"")
        // The matched node must carry OnClick itself, because config[...] throws when the key is
        // absent. A text node nested inside a clickable parent therefore fails here instead of
        // being clicked.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun renamePlaylistDialogOpensConfirmsAndCloses() {
        // The running app, as PlatformFixture starts it.
        val app = object : PlatformFixture() { override val launchApp = true }
        // Every step runs inside try so that stopPlatform in finally runs even when an assertion
        // fails.
        app.startPlatform()
        try {
            // The wait for "稍后" and the click on it come before any other step.
            app.until { "稍后" in Screen.texts() }
            Screen.click("稍后")
            app.importFolder("晨光")
            Screen.click("歌单"); settle()
            Screen.click("新建歌单")
            Screen.input("歌单名称", "晨间")
            Screen.click("创建"); settle()
            Screen.click("晨间"); settle()
            Screen.click("重命名")
            assertNotNull(nodeWithText("重命名歌单"))
            Screen.click("取消", last = true)
            assertNull(nodeWithText("重命名歌单"))
            Screen.click("重命名")
            Screen.input("歌单名称", "晨间通勤")
            Screen.click("保存"); settle()
            assertNull(nodeWithText("重命名歌单"))
            assertNotNull(nodeWithText("晨间通勤"))
            // Checks the rename in storage as well as on screen: exactly one playlist, named 晨间通勤.
            assertEquals(listOf("晨间通勤"), app.services.loadPlaylistsNow().map { it.name })
        } finally {
            app.stopPlatform()
        }
    }

    @Test
    fun tutorialScreenOpensAChapterAndGoesBackToTheDirectory() {
        val saved = mutableListOf<TutorialProgress>()
        // The controller passes each TutorialProgress it saves to this callback, and the test
        // collects them in saved.
        val controller = TutorialController { saved += it }
        var backs = 0
        activity.setContent {
            // backs counts calls to the screen's own back callback; the chapter view's back button
            // is expected never to call it.
            CompositionLocalProvider(LocalTutorial provides controller) { TutorialScreen(false) { backs++ } }
        }
        idle()
        val chapter = TutorialCatalog.chapters.first()
        assertNotNull(nodeWithText("使用教程"))
        click("读一遍")
        assertEquals(chapter.id, controller.readingChapterId)
        assertNotNull(nodeWithText(chapter.title))
        assertNotNull(nodeWithText("按当前步骤继续"))
        // Searches only the first root, matching a content description that contains 返回教程目录, and
        // fails through !! when no such node exists. Unlike clickDescribed, it does not require
        // OnClick.
        val back = Screen.roots().first().semanticsOwner.rootSemanticsNode.let { root ->
            fun search(n: SemanticsNode): SemanticsNode? =
                n.takeIf { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("返回教程目录") == true }
                    ?: n.children.firstNotNullOfOrNull(::search)
            search(root)!!
        }
        back.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        assertNull(controller.readingChapterId)
        assertNotNull(nodeWithText("使用教程"))
        // Leaving the chapter clears readingChapterId and shows the directory again, with backs
        // still at 0, so leaving was handled inside the screen and not passed to the caller.
        assertEquals(0, backs)
    }

    private val song = Track("t1", "晴天", "周杰伦", "叶惠美", "4:29", sourceUri = "file:///music/t1.mp3")
    private val other = Track("t2", "夜曲", "周杰伦", "十一月的萧邦", "3:46", sourceUri = "file:///music/t2.mp3")
    private val playlist = Playlist("p1", "通勤", "1 首歌曲", listOf(other), 3)
    /**
     * A Compose state, so both the test's assignments and onDestinationChange recompose
     * LibraryShell with the new destination.
     */
    private var destination by mutableStateOf(LibraryDestination.Library)
    /**
     * Ids passed to onDeletePlaylist, in call order.
     */
    private val deleted = mutableListOf<String>()
    private val tutorial = TutorialController { }

    /** LibraryShell with a two-track library, one playlist and [song] playing. */
    private fun showShell() {
        // Only onDestinationChange and onDeletePlaylist record anything; every other callback is a
        // no-op, so those actions change no shell input.
        activity.setContent {
            CompositionLocalProvider(LocalTutorial provides tutorial) { LibraryShell(
                destination = destination, onDestinationChange = { destination = it }, playlists = listOf(playlist),
                libraryTracks = listOf(song, other), playerState = PlayerState(currentTrack = song, isPlaying = true),
                playbackQueue = listOf(song, other), lyricsState = LyricsUiState.Idle, onTogglePlay = {}, onPrevious = {},
                onNext = {}, onToggleShuffle = {}, onCycleRepeat = {}, onSeek = {}, selectedPlaylistId = null,
                userPlaylists = listOf(playlist), onPlaylistSelected = {}, onPlaylistMembershipChange = { _, _, _ -> },
                onRenamePlaylist = { _, _ -> }, onDeletePlaylist = { deleted += it }, onDeleteLocalTrack = {},
                onToggleFavorite = {}, onRefreshLyrics = {}, libraryLocation = "/music", onCreatePlaylist = {},
                onImport = {}, onExportSync = {}, onImportSync = {}, onExitPreview = {}, compactLayout = true,
                appVersion = "0.6.12", showHints = false,
            ) }
        }
        settle()
    }

    /**
     * Matches TestTag exactly, with the same depth-first, root-by-root order as nodeWithText.
     */
    private fun nodeWithTag(tag: String): SemanticsNode? {
        fun search(node: SemanticsNode): SemanticsNode? =
            node.takeIf { it.config.getOrNull(SemanticsProperties.TestTag) == tag } ?: node.children.firstNotNullOfOrNull(::search)
        return Screen.roots().firstNotNullOfOrNull { search(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * Matches any content description containing description, so with a short word such as 返回 the
     * first clickable match in pre-order wins. It settles afterwards instead of idling so that
     * animations triggered by the click finish.
     */
    private fun clickDescribed(description: String) {
        fun search(n: SemanticsNode): SemanticsNode? =
            n.takeIf { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true && SemanticsActions.OnClick in it.config }
                ?: n.children.firstNotNullOfOrNull(::search)
        val node = Screen.roots().firstNotNullOfOrNull { search(it.semanticsOwner.rootSemanticsNode) } ?: throw AssertionError("no \"$description\"")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /**
     * The qualifiers give a 411 by 891 dp screen for the layout under test.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun eachDestinationOfTheRouterOpensItsScreen() {
        showShell()
        val marks = mapOf(
            LibraryDestination.Library to "音乐库", LibraryDestination.Discover to "搜索本地音乐",
            LibraryDestination.Profile to "歌单存档", LibraryDestination.Import to "导入并转换格式",
            LibraryDestination.PlaylistArchive to "导出同步包", LibraryDestination.Settings to "外观与动态效果",
            LibraryDestination.AudioHelp to "只需要一个开关", LibraryDestination.About to "Resonance",
            LibraryDestination.Tutorial to "使用教程", LibraryDestination.TasteRadar to "分析歌曲",
            LibraryDestination.Playing to "还没有在播放的音乐",
        )
        // Destinations are set in map order, and each gets a full settle so the previous screen's
        // transition is over before its mark is searched for; the message names the destination
        // that failed.
        marks.forEach { (target, mark) ->
            destination = target
            settle()
            assertNotNull("$target shows \"$mark\"", nodeWithText(mark))
        }
    }

    /**
     * The expected back stack: 工具 goes to Profile, 设置 to Settings, and the back icon returns to
     * Profile. After 关于, one system back returns to Profile and a second reaches Library.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun bottomBarNavigatesAndBackReturns() {
        showShell()
        click("工具"); settle()
        assertEquals(LibraryDestination.Profile, destination)
        click("设置"); settle()
        assertEquals(LibraryDestination.Settings, destination)
        clickDescribed("返回")
        assertEquals(LibraryDestination.Profile, destination)
        click("关于"); settle()
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(LibraryDestination.Profile, destination)
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(LibraryDestination.Library, destination)
        assertNotNull(nodeWithTag("library-screen"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun miniPlayerOpensThePlayerAndPlaylistDeleteDialogConfirms() {
        showShell()
        // The expanded player is absent until the mini-player's described button is clicked, and
        // collapsing removes it again.
        assertNull(nodeWithTag("expanded-player"))
        clickDescribed("打开正在播放详情与歌词")
        assertNotNull(nodeWithTag("expanded-player"))
        clickDescribed("收起播放器")
        assertNull(nodeWithTag("expanded-player"))
        click("歌单"); settle()
        click("通勤"); settle()
        click("删除歌单"); settle()
        assertNotNull(nodeWithText("删除歌单「通勤」？"))
        // Cancelling must close the dialog without deleting anything, so after the second attempt
        // deleted holds p1 exactly once.
        click("取消"); settle()
        assertNull(nodeWithText("删除歌单「通勤」？"))
        click("删除歌单"); settle()
        click("确认删除"); settle()
        assertEquals(listOf("p1"), deleted)
    }
}

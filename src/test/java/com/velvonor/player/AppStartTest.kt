package com.velvonor.player

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.velvonor.player.stubs.LrclibServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as a person starts it: MainActivity showing App. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : PlatformFixture() {
    override val launchApp = true
    private val lrclib = LrclibServer()

    // Played tracks look up their lyrics at LRCLIB: the stand-in answers here.
    @Before fun useLrclib() = lrclib.useInThisProcess()
    @After fun stopLrclib() = lrclib.close()

    @Test
    fun startsOnTheLibraryImportsAFolderAndPlaysATappedTrack() {
        until { "稍后" in Screen.texts() }
        assertTrue(Screen.texts().containsAll(listOf("音乐库", "音乐助手", "工具")))
        Screen.click("稍后")
        importFolder("晨光", "夜航")
        // The favourites card counts the liked tracks, none yet.
        Screen.click("歌单")
        assertTrue("0 首" in Screen.texts() && "2 首" !in Screen.texts())
        Screen.click("歌曲")
        val titles = Screen.texts().filter { it == "晨光" || it == "夜航" }
        assertEquals(setOf("晨光", "夜航"), titles.toSet())
        // The player runs ahead of the test's clock, so the tapped track is the queue's last one:
        // it plays to its end and stays the current track.
        val started = mutableListOf<CharSequence?>()
        services.player!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) { started += item?.mediaMetadata?.title }
        })
        Screen.click(titles.last())
        // The mini player ("下一首" is its button) shows the tapped track.
        until { started.isNotEmpty() && "下一首" in Screen.texts() && titles.last() in Screen.texts() }
        assertEquals(titles.last(), started.first())
    }

    @Test
    fun searchFindsATrackByThePinyinInitialsOfItsTitle() {
        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        importFolder("长亭", "夜航")
        Screen.click("搜索")
        // 长 reads zhang first and chang second: either reading's initial matches.
        Screen.input("搜索歌名、歌手或专辑", "ct")
        until { "长亭" in Screen.texts() }
        assertTrue("夜航" !in Screen.texts() && "没有找到「ct」" !in Screen.texts())
    }

    @Test
    fun thePlayingTrackIsRestoredAfterARestart() {
        until { "稍后" in Screen.texts() }
        Screen.click("稍后")
        importFolder("晨光", "夜航")
        Screen.click("晨光")
        until(stepMs = 5) { services.player?.currentMediaItem?.mediaMetadata?.title == "晨光" }
        services.setPlaying(false)
        services.seekTo(0.5f)
        until { start { services.loadPlaybackSnapshot() }.get()?.progress?.let { it in 0.45f..0.55f } == true }
        restart()
        until { services.player?.currentMediaItem?.mediaMetadata?.title == "晨光" && services.player!!.duration > 0 }
        // The paused position comes back as soon as the track's length is known.
        idle(500)
        assertEquals(false, services.player?.isPlaying)
        assertTrue(services.player!!.currentPosition in 14_000L..16_000L)
    }
}

package com.velvonor.player

import android.Manifest
import android.content.ComponentName
import android.media.MediaMetadataRetriever
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.media3.session.MediaSessionService
import com.velvonor.player.platform.AndroidPlatformServices
import android.app.Activity
import android.net.Uri
import kotlinx.coroutines.Deferred
import com.velvonor.player.model.Track
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** An activity with AndroidPlatformServices, bound to a real PlaybackService, and audio files made on the spot. */
abstract class PlatformFixture {
    lateinit var activityController: ActivityController<out ComponentActivity>
    lateinit var services: AndroidPlatformServices
    lateinit var playbackService: ServiceController<PlaybackService>
    val context get() = RuntimeEnvironment.getApplication()

    /** True to start the app itself: MainActivity, with its own AndroidPlatformServices, showing App. */
    open val launchApp = false

    @Before
    fun startPlatform() {
        Screen.reviveMainDispatcher()
        playbackService = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = playbackService.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, PlaybackService::class.java), binder)
        if (launchApp) {
            activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
            services = MainActivity::class.java.getDeclaredField("services").apply { isAccessible = true }
                .get(activityController.get()) as AndroidPlatformServices
        } else {
            activityController = Robolectric.buildActivity(ComponentActivity::class.java).create()
            services = AndroidPlatformServices(activityController.get())
            activityController.start().resume()
        }
        idle()
    }

    @After
    fun stopPlatform() {
        // The activity (and any composition in it) ends first, so none of its work is still due when the next test starts.
        if (!activityController.get().isDestroyed) activityController.pause().stop().destroy()
        services.close()
        playbackService.destroy()
        idle()
    }

    /** Ends the app (its activity first) and starts it again, as a user closing and reopening it. */
    fun restart() {
        stopPlatform()
        startPlatform()
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts [block] on the main thread (as the app's UI would); [get] turns the looper until it is done. */
    fun <T> start(block: suspend CoroutineScope.() -> T): Deferred<T> = CoroutineScope(Dispatchers.Main).async(block = block)

    fun <T> Deferred<T>.get(): T {
        until { isCompleted }
        return runBlocking { await() }
    }

    /** Waits for the picker (or permission screen) the code opened and answers it with [uri] (null: cancelled). */
    fun answerPicker(uri: Uri?) {
        val activity = shadowOf(activityController.get())
        until { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult
        activity.receiveResult(request.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
    }

    /** In the running app: imports a picked folder of 30 s tracks named [titles] and opens the library's track list. */
    fun importFolder(vararg titles: String) {
        shadowOf(context).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val folder = File(context.filesDir, "picked").apply { mkdirs() }
        titles.forEach { title ->
            val song = wav(File(folder, "$title.wav"), 30_000)
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(song)), MediaMetadataRetriever.METADATA_KEY_TITLE, title)
        }
        Screen.click("导入音乐")
        answerPicker(Uri.fromFile(folder))
        until { "已导入 ${titles.size} 首" in Screen.texts() }
        Screen.click("知道了")
        Screen.click("歌曲")
    }

    /** Turns the main looper task by task until [condition] holds, for screens where an idle would not end (an endless animation, an open popup). */
    fun stepUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not reached; on screen: ${Screen.texts()}")
            repeat(20) { shadowOf(Looper.getMainLooper()).runOneTask() }
            Thread.sleep(2)
        }
    }

    /** Turns the main looper (in steps of [stepMs] virtual time) until [condition] holds. */
    fun until(timeoutMs: Long = 30_000, stepMs: Long = 50, sleepMs: Long = 2, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not reached" }
            idle(stepMs)
            Thread.sleep(sleepMs)
        }
    }

    /** A 16-bit mono 8 kHz WAV of a [hz] tone lasting [millis]. */
    fun wav(file: File, millis: Int = 1_000, hz: Double = 440.0): File {
        val rate = 8_000
        val samples = rate * millis / 1000
        val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples) { data.putShort((sin(2 * Math.PI * hz * it / rate) * 8_000).toInt().toShort()) }
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        file.parentFile?.mkdirs()
        file.writeBytes(header.array() + data.array())
        return file
    }

    fun track(file: File, title: String = file.nameWithoutExtension) =
        Track("t:" + file.name, title, "Tester", "Fixtures", "0:01", sourceUri = file.toURI().toString(), mimeType = "audio/wav")

    /** A FLAC with tags, encoded by the ffmpeg the app uses. */
    fun flac(file: File, title: String): File {
        file.parentFile?.mkdirs()
        val done = java.util.concurrent.CountDownLatch(1)
        com.arthenica.ffmpegkit.FFmpegKit.executeWithArgumentsAsync(
            arrayOf("-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=330:duration=1", "-metadata", "title=$title", file.path),
        ) { done.countDown() }
        done.await()
        return file
    }

    /** A PlaybackSession over a fresh PlaybackStateStore, with [library] as the library queue. */
    internal inner class Session(library: List<Track>) {
        val scope = CoroutineScope(Dispatchers.Main)
        val store = com.velvonor.player.playback.PlaybackStateStore(services, scope)
        val customQueue = androidx.compose.runtime.mutableStateOf<List<Track>?>(null)
        val libraryQueue = androidx.compose.runtime.mutableStateOf(library)
        val state = QueueSessionState(store, customQueue, androidx.compose.runtime.mutableStateOf(null), androidx.compose.runtime.mutableStateOf(null), libraryQueue)
        val persistence = com.velvonor.player.data.PersistenceQueue(scope) {}
        val missing = mutableListOf<Track>()
        val session = com.velvonor.player.application.PlaybackSession(
            services, scope, store, persistence,
            com.velvonor.player.data.PlaybackModeWriter(persistence) { writePlaybackMode(services, it) },
            state, { track, _, _ -> missing += track }, {}, { _, _ -> },
        )
        val events = mutableListOf<String>().also { seen ->
            scope.launch { services.activeTrackChanges.collect { id -> id?.let(seen::add) } }
        }
        /** Waits until the player changes to [id] (after [mark] earlier changes). */
        fun reached(id: String, mark: Int = 0) = until(stepMs = 10) { events.drop(mark).contains(id) }
        val nativeIds get() = services.player!!.let { c -> List(c.mediaItemCount) { c.getMediaItemAt(it).mediaId } }
        fun playing(id: String) = try {
            until(stepMs = 20) { services.player?.currentMediaItem?.mediaId == id && services.player?.isPlaying == true }
        } catch (e: IllegalStateException) {
            val p = services.player
            throw AssertionError("state=${p?.playbackState} item=${p?.currentMediaItem?.mediaId} error=${p?.playerError} pwr=${p?.playWhenReady} supp=${p?.playbackSuppressionReason} store=${store.state.value} missing=$missing", e)
        }
    }

    /** A private field of the running PlaybackService's audio stage. */
    fun preamp(name: String): Any? {
        val preamp = PlaybackService::class.java.getDeclaredField("preamp").apply { isAccessible = true }.get(playbackService.get())
        return preamp.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(preamp)
    }
}

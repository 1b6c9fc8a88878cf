package com.velvonor.player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.net.Uri
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app for a person: MainActivity under Robolectric, the import picker answered with the
 * folder named by -Dmusic.folder, then the texts on screen are printed and a screenshot is written
 * to target/app-start.png. Run with the README's start command; the test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher : PlatformFixture() {
    override val launchApp = true

    @Test
    fun start() {
        until { "导入音乐" in Screen.texts() }
        System.getProperty("music.folder")?.takeIf { it.isNotBlank() }?.let { folder ->
            shadowOf(context).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO)
            until { "稍后" in Screen.texts() }
            Screen.click("稍后")
            Screen.click("导入音乐")
            answerPicker(Uri.fromFile(File(folder).absoluteFile))
            until(timeoutMs = 300_000) { services.importProgress.value == null && "导入音乐" !in Screen.texts() }
        }
        idle(1_000)
        println("On screen: " + Screen.texts().joinToString(" | "))
        val window = activityController.get().window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(window, bitmap, { copied = it == PixelCopy.SUCCESS }, Handler(Looper.getMainLooper()))
        until { copied }
        val png = File("target/app-start.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
    }
}

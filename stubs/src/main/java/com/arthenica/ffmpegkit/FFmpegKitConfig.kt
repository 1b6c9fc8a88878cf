// Stand-in for ffmpeg-kit's FFmpegKitConfig (see FFmpegKit.kt). ffmpeg here is a separate process
// that cannot read a content:// URI, so the document is copied into the app's cache and its path given.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import java.io.File

object FFmpegKitConfig {
    @JvmStatic
    fun getSafParameterForRead(context: Context, uri: Uri): String {
        val copy = File.createTempFile("saf-", ".input", context.cacheDir)
        copy.deleteOnExit()
        checkNotNull(context.contentResolver.openInputStream(uri)) { "cannot open $uri" }.use { input ->
            copy.outputStream().use { input.copyTo(it) }
        }
        return copy.absolutePath
    }
}

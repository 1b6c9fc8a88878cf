/*
 * Connects PaddleScreenshotOcr to the app's asset files, and turns encoded image bytes into a
 * width, a height and a pixel array.
 */
package com.velvonor.player.features

import android.content.Context
import android.graphics.BitmapFactory
import com.velvonor.player.ocr.OcrPixels
import com.velvonor.player.ocr.PaddleScreenshotOcr
import com.velvonor.player.ocr.ScreenshotOcr

/** Screenshot OCR that opens its assets from the app package and decodes images with BitmapFactory. */
fun androidScreenshotOcr(context: Context): ScreenshotOcr =
    PaddleScreenshotOcr(
        { path -> context.applicationContext.assets.open(path) },
        { bytes ->
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // This bounds-only decode fills outWidth and outHeight without allocating pixels; a
            // failed decode sets them to -1, so the range check rejects it.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth in 1..2000 && bounds.outHeight in 1..2200) {
                "截图分片尺寸无效，请重新选择图片"
            }
            val bitmap = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) {
                "无法读取截图"
            }
            // Recycling in finally frees the bitmap even if getPixels throws; the copied IntArray
            // stays usable afterwards.
            try {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                OcrPixels(bitmap.width, bitmap.height, pixels)
            } finally { bitmap.recycle() }
        },
    )

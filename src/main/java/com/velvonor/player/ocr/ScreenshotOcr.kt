package com.velvonor.player.ocr

import com.velvonor.player.model.AiImage
import com.velvonor.player.model.ImportProgress

/** Reads the text boxes of playlist screenshots, one page per image, reporting progress as it goes. */
interface ScreenshotOcr {
    suspend fun recognize(images: List<AiImage>, progress: (ImportProgress) -> Unit): List<OcrPage>
}

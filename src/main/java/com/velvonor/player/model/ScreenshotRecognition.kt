/*
 * Two recognition sources, local OCR or a cloud API, each with a label.
 */
package com.velvonor.player.model

enum class ScreenshotRecognition(val label: String) {
    LocalOcr("本地 OCR"),
    CloudApi("云端 API"),
}
